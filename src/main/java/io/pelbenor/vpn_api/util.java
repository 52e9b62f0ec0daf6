package io.pelbenor.vpn_api;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's process control, its folders and files, and the log.
 */
final class util
{
    /**
     * The file in the conf dir that holds the installed service version, e.g. "1.29.537".
     */
    static final String SVC_VER_FILE = "svc_ver";
    private static final util s_util = new util();
    private static final List<String> s_perr = new ArrayList<>();
    /**
     * The conf dir that get_confdir last gave, where is_debug_exe looks for be$worker's
     * SVC_EXE_DBG mark.
     */
    private static String s_confdir;
    private String m_apkid = "";
    public static util util_get(){ return s_util; }
    public void set_apkid(String apkid){ m_apkid = apkid; }
    public static String get_confdir(Context ctx)
    { return s_confdir = ctx.getFilesDir().getPath(); }
    public static String get_libdir(Context ctx)
    { return ctx.getApplicationInfo().nativeLibraryDir; }
    public static String get_workdir(Context ctx)
    { return ctx.getDir("workdir", Context.MODE_PRIVATE).getPath(); }
    public static String get_dldir(Context ctx)
    { return ctx.getDir("dldir", Context.MODE_PRIVATE).getPath(); }
    public static int sdk_version(){ return Build.VERSION.SDK_INT; }
    public static long time_monotonic_ms(){ return System.nanoTime()/1000000; }
    /**
     * Level 3 is an error, 4 a warning, 5 info and above that debug.
     */
    public static int _zerr(String tag, int level, String msg)
    {
	int prio = level<=3 ? Log.ERROR : level==4 ? Log.WARN :
	    level==5 ? Log.INFO : Log.DEBUG;
	return Log.println(prio, tag, msg);
    }
    public static int atoi(String s)
    {
	Matcher m = Pattern.compile("^\\s*[-+]?\\d+").matcher(s==null ? "" : s);
	try {
	    return m.find() ? Integer.parseInt(m.group().trim()) : 0;
	} catch(NumberFormatException e){ return 0; }
    }
    public static void perr(String id, String info)
    {
	synchronized(s_perr){ s_perr.add(id+" "+info); }
    }
    public static void perr_p_try()
    {
	synchronized(s_perr)
	{
	    for(String p : s_perr)
		_zerr("perr", 3, p);
	    s_perr.clear();
	}
    }
    /**
     * Compares number by number; a version with fewer numbers is the lower one when the rest are
     * equal, so "" is below any version.
     */
    public static int version_cmp(String a, String b)
    {
	String[] va = a.isEmpty() ? new String[0] : a.split("\\.");
	String[] vb = b.isEmpty() ? new String[0] : b.split("\\.");
	for(int i = 0; i<va.length || i<vb.length; i++)
	{
	    int d = Integer.compare(i<va.length ? atoi(va[i]) : -1,
		i<vb.length ? atoi(vb[i]) : -1);
	    if(d!=0)
		return d;
	}
	return 0;
    }
    public static String get_current_ver(String confdir)
    {
	try {
	    return new String(Files.readAllBytes(Paths.get(confdir, SVC_VER_FILE)),
		StandardCharsets.UTF_8).trim();
	} catch(IOException e){ return ""; }
    }
    public static boolean is_debug_exe()
    { return s_confdir!=null && file_exists(s_confdir+"/"+be$worker.SVC_EXE_DBG); }
    /**
     * Runs wrapper+cmd with envp's NAME=VALUE pairs added to this environment; a kept apkid goes
     * to its standard input. Output is written to out and err when given, else dropped. Returns
     * the exit code, -1 when it could not run or outlived timeout ms.
     */
    public static int sys_exec(String wrapper, String cmd, boolean wait, File out, File err,
	String envp, int timeout)
    {
	ProcessBuilder pb = new ProcessBuilder((wrapper+cmd).trim().split(" +"));
	Map<String, String> env = pb.environment();
	for(String e : envp.split(" +"))
	{
	    int eq = e.indexOf('=');
	    if(eq>0)
		env.put(e.substring(0, eq), e.substring(eq+1));
	}
	pb.redirectOutput(out!=null ? Redirect.to(out) : Redirect.DISCARD);
	pb.redirectError(err!=null ? Redirect.to(err) : Redirect.DISCARD);
	try {
	    Process p = pb.start();
	    String apkid = s_util.m_apkid;
	    if(!apkid.isEmpty())
	    {
		// A service that ended before reading it still gives its exit code below.
		try(OutputStream in = p.getOutputStream()){
		    in.write((apkid+"\n").getBytes(StandardCharsets.UTF_8));
		} catch(IOException e){}
	    }
	    if(!wait)
		return 0;
	    if(timeout<0)
		return p.waitFor();
	    if(p.waitFor(timeout, TimeUnit.MILLISECONDS))
		return p.exitValue();
	    p.destroyForcibly();
	} catch(IOException e)
	{
	    _zerr("util", 3, "sys_exec "+cmd+": "+e);
	} catch(InterruptedException e){}
	return -1;
    }
    /**
     * The pids of the processes whose command line starts with exe.
     */
    static List<String> find_procs(String exe)
    {
	List<String> pids = new ArrayList<>();
	File[] procs = new File("/proc").listFiles();
	for(File proc : procs==null ? new File[0] : procs)
	{
	    try {
		if(proc.getName().matches("\\d+") && new String(Files.readAllBytes(
		    proc.toPath().resolve("cmdline")), StandardCharsets.UTF_8).startsWith(exe))
		{
		    pids.add(proc.getName());
		}
	    } catch(IOException e){}
	}
	return pids;
    }
    public static util$killall_t killall(String exe, int sig)
    {
	List<String> pids = find_procs(exe);
	if(pids.isEmpty())
	    return util$killall_t.NOT_FOUND;
	try {
	    Object uid = Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
	    for(String pid : pids)
	    {
		if(!uid.equals(Files.getAttribute(Paths.get("/proc", pid), "unix:uid")))
		    return util$killall_t.UID_MISMATCH;
	    }
	    for(String pid : pids)
	    {
		if(new ProcessBuilder("kill", "-"+sig, pid).start().waitFor()!=0)
		    return util$killall_t.FAILED;
	    }
	} catch(IOException|InterruptedException e)
	{
	    _zerr("util", 3, "killall "+exe+": "+e);
	    return util$killall_t.FAILED;
	}
	return util$killall_t.KILLED;
    }
    /**
     * Waits until no process of exe runs, at most max_to ms; returns the ms waited.
     */
    public static int proc_waitfor(String exe, int max_to)
    {
	long start = time_monotonic_ms();
	int waited = 0;
	while(!find_procs(exe).isEmpty() && waited<max_to)
	{
	    try {
		Thread.sleep(10);
	    } catch(InterruptedException e){ break; }
	    waited = (int)(time_monotonic_ms()-start);
	}
	return waited;
    }
    public static boolean file_exists(String path){ return new File(path).exists(); }
    public static boolean file_move(String from, String to)
    {
	File dst = new File(to);
	dst.getParentFile().mkdirs();
	return new File(from).renameTo(dst);
    }
}
