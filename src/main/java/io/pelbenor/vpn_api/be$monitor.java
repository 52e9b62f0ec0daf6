/*
 * Turns the worker thread's lifecycle messages into state changes on the looper thread passed in,
 * so broadcasts and teardown run off the worker itself. On 'stopping' it joins the worker under
 * the outer object's lock and clears the current worker. It then broadcasts stopped with the exit
 * code and launches any pending worker that a restart queued.
 */
package io.pelbenor.vpn_api;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class be$monitor extends Handler
{
    public static final int
    MSG_WORKER_STARTING = 1,
    MSG_WORKER_STARTED = 2,
    MSG_WORKER_STOPPING = 3;
    final be outer;
    public be$monitor(be _outer, Looper looper)
    {
        super(looper); outer = _outer;
    }
    @Override
    public void handleMessage(Message msg)
    {
        switch(msg.what){
        case MSG_WORKER_STARTING:
            outer.zerr(5, "worker-mon received 'starting'");
            outer.m_worker.set_state(be.STATE_STARTING);
            break;
        case MSG_WORKER_STARTED:
            outer.zerr(5, "worker-mon received 'started'");
            outer.m_worker.set_state(be.STATE_STARTED);
            break;
        case MSG_WORKER_STOPPING:
            outer.zerr(5, "worker-mon received 'stopping'");
            be$worker worker;
            int rc;
            outer.m_worker.set_state(be.STATE_STOPPING);
            // The outer lock stops async_start and async_restart from swapping m_worker while it
            // is being joined and replaced.
            synchronized(outer)
            {
                try
                {
                    // The worker posts 'stopping' before it moves its crash files, so this join
                    // also waits for that cleanup to finish.
                    outer.m_worker.join();
                }
                catch(InterruptedException e){}
                // The reference is kept because m_worker is cleared before the stopped state is
                // sent through it.
                worker = outer.m_worker;
                rc = outer.m_worker.m_res;
                outer.m_worker = null;
                outer.zerr(5, "worker-mon waited until worker stopped "+rc);
                worker.set_state(be.STATE_STOPPED, rc);
                // A pending worker exists only when async_restart was called while this one ran;
                // it starts only after the old process is gone.
                if(outer.m_pending_worker!=null)
                {
                    outer.zerr(5, "restarting");
                    outer.m_worker = outer.m_pending_worker;
                    outer.m_pending_worker = null;
                    if(outer.m_worker!=null)
                        outer.m_worker.start();
                }
            }
            break;
        default:
            outer.zerr(3, "mon invalid msg "+msg.what);
        }
    }
}
