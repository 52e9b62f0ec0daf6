/*
 * Holds app configuration on top of set_strict under the name "conf", with conf$key constants as
 * its keys. Creating those constants registers each name, and resolve_key uses that registry to
 * map stored strings back to keys; a name with no key gives null. The constructor seeds the store
 * the first time it is used and tidies the CID on later uses.
 */
package io.pelbenor.vpn_api;

import android.content.Context;

class conf extends set_strict
{
 /**
  * Marks the store as seeded; only the constructor reads or sets it.
  */
 private static final conf$key
     INITED = new conf$key("inited");
public static final conf$key
    NON_FIRST_RUN = new conf$key("not_first_run"),
    APK_CONFIG = new conf$key("apk_config"),
    INSTALL = new conf$key("install"),
    WORKDIR = new conf$key("workdir"),
    DBG_ADD = new conf$key("dbg_add"),
    IS_DEBUG = new conf$key("is_debug"),
    DBG_HOLA_SVC = new conf$key("dbg_hola_svc"),
    IS_DEBUG_LAYOUT = new conf$key("is_debug_layout"),
    DBG_API = new conf$key("dbg_api"),
    DBG_CLIENT_CGI_IP_PORT = new conf$key("dbg_client_cgi_ip_port"),
    ZERR_LEVEL = new conf$key("zerr_level"),
    DBG_PRINT_CONSOLE = new conf$key("dbg_print_console"),
    DBG_HOLA_SVC_MANUAL = new conf$key("dbg_hola_svc_manual"),
    DBG_USE_APK_DL_LINK = new conf$key("dbg_use_apk_dl_link"),
    DBG_WEBVIEW = new conf$key("dbg_webview"),
    DBG_WEBVIEW_URL = new conf$key("dbg_webview_url"),
    DBG_NO_SPACE = new conf$key("dbg_no_space"),
    DBG_WORKDIR_SVC_FAIL = new conf$key("dbg_workdir_svc_fail"),
    DBG_NO_SPACE_SYSTEM = new conf$key("dbg_no_space_system"),
    DBG_CLIENT_CGI = new conf$key("dbg_client_cgi"),
    DBG_ANDROID_OS = new conf$key("dbg_android_os"),
    DBG_COUNTRY = new conf$key("dbg_country"),
    DBG_IDLE_TIME = new conf$key("dbg_idle_time"),
    SVC_ERROR = new conf$key("svc_error"),
    APP_ERROR_CODE = new conf$key("app_error_code"),
    APP_ERROR_MSG_IS_HTML = new conf$key("app_error_msg_is_html"),
    APP_ERROR_MSG = new conf$key("app_error_msg"),
    SUPP_KILL = new conf$key("supp_kill"),
    CID = new conf$key("cid"),
    COUNTRY_LOCAL = new conf$key("country_local"),
    COUNTRY_LOCAL_MYIP = new conf$key("country_local_myip"),
    RULES = new conf$key("rules"),
    UUID = new conf$key("uuid"),
    UUID_TMP = new conf$key("uuid_tmp"),
    SESSION_KEY_JAVA = new conf$key("session_key_java"),
    HOLA_ON = new conf$key("hola_on"),
    HOLA_OFF_EXT = new conf$key("hola_off_ext"),
    LIST_POPULAR = new conf$key("list_popular"),
    LIST_POPULAR_SITE = new conf$key("list_popular_site"),
    LIST_BLACKLIST = new conf$key("list_blacklist"),
    CALLBACK_JSON_PERR = new conf$key("callback_json_perr"),
    INSTALLED_SENT = new conf$key("installed_sent"),
    DISABLE_CHANGE_COUNTRY_TIP = new conf$key("disable_change_country_tip"),
    LAST_WORKING_PROT = new conf$key("last_working_prot"),
    LAST_WORKING_HOST = new conf$key("last_working_host"),
    LAST_PROXY_HOST = new conf$key("last_proxy_host"),
    LAST_WORKING_PROT_CCGI = new conf$key("last_working_prot_ccgi"),
    LAST_WORKING_HOST_CCGI = new conf$key("last_working_host_ccgi"),
    LAST_PROXY_HOST_CCGI = new conf$key("last_proxy_host_ccgi"),
    FIRST_RUN_TS = new conf$key("first_run_ts"),
    LAST_SVC_CONNECTED = new conf$key("last_svc_connected"),
    LAST_ACTIVE = new conf$key("last_active"),
    IDLE_TIME = new conf$key("idle_time"),
    APKID = new conf$key("apkid"),
    HAVE_SVC = new conf$key("have_svc"),
    PEER_3G_USAGE_PER = new conf$key("peer_3g_usage_per"),
    PEER_3G_BATTERY_LEVEL = new conf$key("peer_3g_battery_level"),
    DEV_TYPES = new conf$key("dev_types"),
    LAST_USAGE_BYTES = new conf$key("last_usage_bytes"),
    LAST_USAGE_TS = new conf$key("last_usage_ts"),
    SINCE_BOOT_3G_BYTES = new conf$key("since_boot_3g_bytes"),
    LAST_ON_3G = new conf$key("last_on_3g");
public conf(Context ctx)
{
    super(ctx, "conf");
    // The class lock stops two instances built at the same time from both clearing and seeding the
    // store.
    synchronized(conf.class){
    if(get_bool(INITED, false)){
	// A CID that parses to zero or below, such as "0" or "-3", is deleted.
	if(util.atoi(get_str(CID))<=0)
	    del(CID);
    } else {
	// Any stale entries are cleared before the defaults are written. INITED is set last, so a run
	// that fails before it seeds again next time.
	clear();
	set(COUNTRY_LOCAL, "us");
        set(INSTALL, true);
        set(APK_CONFIG, "{}");
	set(INITED, true);
    }
    }
}

/**
 * Lookup goes through the shared registry, so it finds only names whose conf$key constant has been
 * created.
 */
@Override
protected conf$key resolve_key(String key)
{ return conf$key.s_register.get(key); }
}
