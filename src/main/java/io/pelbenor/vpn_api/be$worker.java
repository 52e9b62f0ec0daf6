/*
 * Runs one start of the native service: run reports starting and started to the monitor, then
 * blocks in execute while the executable runs. It stores the exit code in m_res, reports stopping,
 * and moves crash files aside. set_state is called from the monitor thread and reaches both
 * waiters on m_state_sync and registered messengers. exit, called from a separate thread, signals
 * the executable by path with stronger signals until it is gone, which lets execute return.
 */
package io.pelbenor.vpn_api;

import android.os.Build;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

class be$worker extends Thread
{
    final be outer;
    public be$worker(be _outer, boolean install)
    { outer = _outer; m_workdir = util.get_workdir(outer.m_app_context); m_do_install = install; }
    /**
     * Guards m_state; be.wait_until waits on this object for notifyAll from set_state.
     */
    final Object m_state_sync = new Object();
    int m_state = be.STATE_UNKNOWN;
    /**
     * Indexed by the svc_step number read from reg.conf; entry 0 is the fallback when no step can
     * be read.
     */
    String[] steps = { "", "starting", "running", "crash_start", "crash_end", "shutdown", "sqlite_checkpoint", "down", "atexit", "reinstall" };
    public void set_state(int state){ set_state(state, 0); }
    public void set_state(int state, int rc)
    {
        synchronized(m_state_sync)
        {
            m_state = state;
            m_state_sync.notifyAll();
        }
        // Sent outside the lock with the state in arg1 and rc in arg2; rc is the exit code for
        // stopped and 0 otherwise.
        outer.send_to_all(Message.obtain(null, be.MSG_STATE, state, rc));
    }
    static final String SVC_EXE_DBG = "libhola_svc.so.dbg";
    private final String m_workdir;
    final boolean m_do_install;
    /**
     * Written before 'stopping' is posted; the monitor reads it after joining this thread.
     */
    int m_res;
    /**
     * API levels above 15 (ICE_CREAM_SANDWICH_MR1) get the PIE build, m_libdir+"/libpelbenor_svc_pie.so",
     * the others libpelbenor_svc_nopie.so; kill_wait signals this same path.
     */
    private String get_exe() { return outer.m_libdir+"/"
	+(util.sdk_version()>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? "libpelbenor_svc_pie.so" : "libpelbenor_svc_nopie.so"); }
    
    @Override
    public void run()
    {
        outer.m_mon.sendMessage(outer.m_mon.obtainMessage(be$monitor.MSG_WORKER_STARTING));
	// Started is posted before the executable is launched, so STATE_STARTED means the launch is
	// under way, not that the service is ready.
	outer.m_mon.sendMessage(outer.m_mon.obtainMessage(be$monitor.MSG_WORKER_STARTED));
        m_res = execute();
	outer.m_mon.sendMessage(outer.m_mon.obtainMessage(be$monitor.MSG_WORKER_STOPPING));
        // A core file left in confdir is moved into the workdir log directory.
        util.file_move(outer.m_confdir+"/core", m_workdir+"/log/core");
        if(util.file_exists(outer.m_confdir+"/"+SVC_EXE_DBG))
            util.file_move(outer.m_confdir+"/"+SVC_EXE_DBG, outer.m_confdir+"/"+SVC_EXE_DBG+".ran");
    }
    private int execute()
    {
	// The parent-die listener is opened before launch so its port can go on the command line; if
	// it fails the error is reported and port 0 is passed.
	be$worker$sock_server parent_die = null;
	String parent_die_err = null;
	int exit_code = 0;
	try {
	    parent_die = new be$worker$sock_server(this);
	    parent_die.start();
	} catch(IOException e)
	{
	    parent_die_err = e.toString();
	}
	if(parent_die_err!=null)
	    util.perr("die_port_fail", parent_die_err+" running vpn");
        long exec_time_now = util.time_monotonic_ms();
        util.perr("svc_start", "current time "+exec_time_now+" last run "+be.m_last_sys_exec_time);
        be.m_last_sys_exec_time = exec_time_now;
        // The apkid pipe is used only when the installed version compares at or above 1.29.537;
        // otherwise an empty apkid is set.
        boolean use_apkid_pipe = util.version_cmp(util.get_current_ver(outer.m_confdir), "1.29.537")>=0;
        util.util_get().set_apkid(use_apkid_pipe ? outer.m_apkid : "");
	String exe = get_exe()
                +" --service"
                +" --sdk"
                +" --apkid "+outer.m_apkid
                +(use_apkid_pipe ? " --apkid-pipe" : "")
                +" --workdir "+m_workdir
                +" --confdir "+outer.m_confdir
                +" --chdir "+outer.m_confdir
                +" --dldir "+outer.m_dldir
		+(m_do_install ? " --install" : "")
		+" --parent-die-port "+(parent_die!=null ? parent_die.m_port : 0);
        outer.zerr(5, "svc exec "+exe);
	// All environment entries go into one space-separated string.
	String envp = "TMP="+outer.m_app_context.getCacheDir()+"/tmp";
        envp += " FD_SP_BACKTRACE=1";
	// Debug builds launch the executable under gdbserver listening on port 1234.
	String wrapper = util.is_debug_exe() ? outer.m_libdir+"/libgdbserver.so :1234 " : "";
        // The time taken around this call is reported as the service's up time.
        exit_code = util.sys_exec(wrapper, exe, true, null, null, envp, -1);
	long now = util.time_monotonic_ms();
        // Exit codes 0 and 102 are not reported as errors; any other code is reported with the
        // last step recorded in reg.conf.
        if(exit_code!=0 && exit_code!=102)
            util.perr("svc_exit_err", "exit code "+exit_code+" up time "+(now-exec_time_now)+
                    " step "+get_last_step());
	outer.zerr(5, "execution lasted for "+(now-exec_time_now)+"ms");
        util.perr("svc_stop", "current time "+now+" up time "+(now-exec_time_now)+"ms exit code "+exit_code);
        // Closing the listener also closes the accepted connection to the service.
        if(parent_die!=null)
            parent_die.close();
        util.perr_p_try();
        return exit_code;
    }
    /**
     * Reads all of reg.conf from the app data directory in 1024-byte chunks, decoding each chunk
     * as it goes, before parsing the step.
     */
    private String get_last_step()
    {
        int res = 0;
        try {
            String path = outer.m_app_context.getApplicationInfo().dataDir+"/files/db/reg.conf";
            File file = new File(path);
            FileInputStream fis = new FileInputStream(file);
            StringBuffer strBuffer = new StringBuffer("");
            byte[] buf = new byte[1024];
            String step = "";
            while(true){
               int readLen = fis.read(buf);
               if(readLen == -1) break;
               strBuffer.append(new String(buf, 0, readLen));
            }
            fis.close();
            // Takes the number between "svc_step(" and the next ")" in reg.conf, e.g.
            // "svc_step(5)" gives "shutdown". Any read or parse failure, or a step past the table,
            // falls back to steps[0].
            step = strBuffer.toString().split("svc_step\\(")[1].split("\\)")[0];
            res = Integer.parseInt(step);
            return steps[res];
        }catch (Exception e){
            outer.zerr(5, e.toString());
        }
        return steps[0];
    }
    /**
     * Without dump it sends signal 15 and waits up to 3 s, then signal 12 for up to 30 s, then
     * signal 9 for up to 3 s, returning at the first KILLED. With dump it begins at signal 12.
     * UID_MISMATCH skips the later signals; for example FAILED after 15 moves on to 12. The last
     * result is reported unless it is NOT_FOUND.
     */
    public util$killall_t exit(boolean dump)
    {
        util$killall_t res = util$killall_t.KILLED;
        if(!dump)
        {
            res = kill_wait(15, 3000);
            if(res==util$killall_t.KILLED)
                return res;
        }
        // res starts as KILLED so the dump path always enters this block.
        if(res!=util$killall_t.UID_MISMATCH)
	{
            res = kill_wait(12, 30000);
            if(res==util$killall_t.KILLED)
                return res;
            res = kill_wait(9, 3000);
            if(res==util$killall_t.KILLED)
                return res;
        }
        if(res!=util$killall_t.NOT_FOUND)
            util.perr("svc_kill_failed", ""+res);
        return res;
    }
    /**
     * Returns killall's result unless it is KILLED; then it waits up to max_to ms for the process
     * to exit, e.g. with 3000 a wait of 3000 gives FAILED and 1200 gives KILLED.
     */
    private util$killall_t kill_wait(int s, int max_to)
    {
        outer.zerr(5, "sending signal "+s+" to hola_svc");
        String exe = get_exe();
        util$killall_t res = util.killall(exe, s);
        if(res!=util$killall_t.KILLED) {
            outer.zerr(5, "killall: "+res);
            return res;
        }
        int ms_wait = util.proc_waitfor(exe, max_to);
        if(ms_wait<max_to)
            outer.zerr(5, "killed hola_svc with signal "+s+" ("+ms_wait+"ms)");
        else
            outer.zerr(3, "hola_svc survived signal "+s+" for "+ms_wait+"ms");
        return ms_wait<max_to ? util$killall_t.KILLED : util$killall_t.FAILED;
    }
}
