package io.pelbenor.vpn_api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings kept under one name in the app's SharedPreferences; keys are stored by their
 * toString() name and each write is committed at once.
 */
class set_strict
{
    private final SharedPreferences m_prefs;
    /**
     * SharedPreferences holds its listeners weakly, so each registered one is kept here.
     */
    private final Map<set_strict$listener, SharedPreferences.OnSharedPreferenceChangeListener> m_listeners =
	new HashMap<>();
    public set_strict(Context ctx, String name)
    { m_prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE); }
    public boolean get_bool(Object key, boolean def)
    { return m_prefs.getBoolean(key.toString(), def); }
    public String get_str(Object key){ return m_prefs.getString(key.toString(), null); }
    public void set(Object key, String val)
    { m_prefs.edit().putString(key.toString(), val).commit(); }
    public void set(Object key, boolean val)
    { m_prefs.edit().putBoolean(key.toString(), val).commit(); }
    public void del(Object key){ m_prefs.edit().remove(key.toString()).commit(); }
    public void clear(){ m_prefs.edit().clear().commit(); }
    /**
     * The key that listeners are told of for a changed name, or null to tell them nothing.
     */
    protected Object resolve_key(String name){ return name; }
    public void register_listener(final set_strict$listener l)
    {
	SharedPreferences.OnSharedPreferenceChangeListener pl =
	    new SharedPreferences.OnSharedPreferenceChangeListener(){
	    @Override public void onSharedPreferenceChanged(SharedPreferences p, String name)
	    {
		Object key = resolve_key(name);
		if(key!=null)
		    l.on_changed(key);
	    }
	};
	synchronized(m_listeners){ m_listeners.put(l, pl); }
	m_prefs.registerOnSharedPreferenceChangeListener(pl);
    }
    public void unregister_listener(set_strict$listener l)
    {
	SharedPreferences.OnSharedPreferenceChangeListener pl;
	synchronized(m_listeners)
	{ pl = m_listeners.remove(l); }
	if(pl!=null)
	    m_prefs.unregisterOnSharedPreferenceChangeListener(pl);
    }
}
