/*
 * Controls the native service from the app side: async_start, async_restart and async_stop create
 * or signal a be$worker, and the blocking start and stop then wait on the worker's state. A
 * foreground-priority looper thread runs be$monitor, which replaces and restarts workers.
 * Registered Messengers receive each state change as MSG_STATE with the state in arg1 and the exit
 * code in arg2. m_worker and m_pending_worker are changed under this object's lock by callers and
 * by the monitor.
 */
package io.pelbenor.vpn_api;

import android.content.Context;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final
class be
{
public static final int
    MSG_STATE = 1;
    /**
     * The states are ordered, so wait_until treats any higher value as already past the requested
     * state.
     */
    public static final int
        STATE_UNKNOWN = 0,
        STATE_STARTING = 1,
        STATE_STARTED = 2,
        STATE_STOPPING = 3,
        STATE_STOPPED = 4;
final Context m_app_context;
final String m_confdir;
final String m_libdir;
final String m_dldir;
private final List<Messenger> m_listeners = new ArrayList<>();
private final HandlerThread m_mon_thread;
final be$monitor m_mon;
public be(Context ctx)
{
    m_app_context = ctx.getApplicationContext();
    m_confdir  = util.get_confdir(m_app_context);
    m_libdir = util.get_libdir(m_app_context);
    m_dldir = util.get_dldir(m_app_context);
    m_apkid = m_app_context.getPackageName();
    m_mon_thread = new HandlerThread("be_mon",
	Process.THREAD_PRIORITY_FOREGROUND);
    m_mon_thread.start();
    m_mon = new be$monitor(this, m_mon_thread.getLooper());
}
/**
 * Stopping first lets the monitor, whose looper is still running, deliver stopped before the
 * looper quits.
 */
public final void quit()
{
    stop();
    m_mon_thread.quit();
    try {
	m_mon_thread.join();
    } catch(InterruptedException e){}
}
public final void register_listener(Messenger l)
{
    synchronized(m_listeners){ m_listeners.add(l); }
}
public final void unregister_listener(Messenger l)
{
    synchronized(m_listeners){ m_listeners.remove(l); }
}
final void send_to_all(Message m)
{
    synchronized(m_listeners){
    for(Iterator<Messenger> i = m_listeners.iterator(); i.hasNext();)
    {
	Messenger msgr = i.next();
	try {
	    // Each listener gets its own copy because a Message can be sent only once; a listener that
	    // throws RemoteException stays registered.
	    msgr.send(Message.obtain(m));
	} catch(RemoteException e){}
    }
    }
}
final int zerr(int level, String s)
{
    return util._zerr("be", level, s);
}
final String m_apkid;
/**
 * Returns at once with no worker or when the worker is in the requested state or past it already;
 * else it waits for a change into it, checked under the lock so that no notify is missed. An interrupt
 * just resumes waiting.
 */
public final void wait_until(int state)
{
    be$worker worker = m_worker;
    if(worker==null)
        return;
    // For any positive state, -state can never equal state, so the loop repeats until the check
    // under the lock breaks it.
    int w_state = -state;
    do
    {
	synchronized(worker.m_state_sync){
	if(worker.m_state>=state)
	    break;
	try {
	    worker.m_state_sync.wait();
	} catch(InterruptedException e)
	{
	    continue;
	}
	w_state = worker.m_state;
	}
    } while(w_state!=state);
}
public final synchronized void async_start(boolean install)
{
    zerr(5, "start requested");
    m_worker = new be$worker(this, install);
    m_worker.start();
}
public final void start(boolean install)
{
    async_start(install);
    wait_until(STATE_STARTED);
}
/**
 * A restart keeps the install flag of the current worker, or uses false when there is none.
 */
public final synchronized void async_restart()
{ async_restart(m_worker!=null && m_worker.m_do_install); }
/**
 * The new worker is held as pending; the monitor starts it only after the current worker has fully
 * stopped. With no current worker it starts at once.
 */
public final synchronized void async_restart(boolean install)
{
    zerr(5, "restart requested");
    if(m_worker==null){
	async_start(install);
	return;
    }
    m_pending_worker = new be$worker(this, install);
    async_stop();
}
public final synchronized void async_stop()
{
    zerr(5, "stop requested");
    if(m_worker!=null){
        final be$worker w = m_worker;
	// exit can wait for more than 30 s, so it runs on a fresh thread and the caller returns at
	// once.
	new Thread(new Runnable(){ public void run(){
	    w.exit(false);
	}}).start();
    }
}
public final synchronized void async_stop_with_dump()
{
    zerr(5, "stop requested with a memory dump");
    if(m_worker!=null){
        final be$worker w = m_worker;
	new Thread(new Runnable(){ public void run(){
	    w.exit(true);
	}}).start();
    }
}
public final void stop()
{
    // The blocking stop waits on the worker that is current at the call, through its stopped
    // state.
    if(m_worker!=null){
	async_stop();
	wait_until(STATE_STOPPED);
    }
}
public final void stop_with_dump()
{
    if(m_worker!=null){
	async_stop_with_dump();
	wait_until(STATE_STOPPED);
    }
}
be$worker m_worker, m_pending_worker;
/**
 * Shared by all instances; each launch reports the previous launch time and then overwrites it.
 */
public static long m_last_sys_exec_time;
}
