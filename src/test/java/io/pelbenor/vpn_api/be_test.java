/*
 * Runs be against the service executable built into target/, and checks the states it reports, the
 * processes it leaves and what it logs. Each test gets a fresh be from set_up with one Messenger
 * listener, whose handler thread queues every MSG_STATE as {arg1, arg2} for expect to take in
 * order. wait_running ties a run to its process by waiting for reg.conf and then finding exactly
 * one pid of the executable under /proc. The tests then read that pid's cmdline, environ, fds and
 * exit code, and tear_down quits both be and the listener thread.
 */
package io.pelbenor.vpn_api;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * be started, stopped, restarted and watched as its caller does it, against the service stand-in built into target/.
 */
@RunWith(RobolectricTestRunner.class)
public class be_test
{
    /**
     * Filled on m_thread and read by the test thread; the blocking queue lets expect wait for
     * states that arrive later.
     */
    private final LinkedBlockingQueue<int[]> m_states = new LinkedBlockingQueue<>();
    private final HandlerThread m_thread = new HandlerThread("listener");
    private Context m_ctx;
    private String m_exe;
    private be m_be;

    @Before public void set_up()
    {
	m_ctx = RuntimeEnvironment.getApplication();
	// This makes be launch the executable in target/ at the path m_exe names, so m_exe must be
	// read after it.
	m_ctx.getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
	m_exe = m_ctx.getApplicationInfo().nativeLibraryDir+"/libpelbenor_svc_pie.so";
	// The looper exists only once the thread has started, so this must come before listener().
	m_thread.start();
	m_be = new be(m_ctx);
	m_be.register_listener(listener(m_states));
    }
    @After public void tear_down()
    {
	m_be.quit();
	m_thread.quit();
    }
    private Messenger listener(LinkedBlockingQueue<int[]> states)
    {
	// arg1 carries the state and arg2 the number the tests compare as an exit code; the add's true
	// result marks the message handled.
	return new Messenger(new Handler(m_thread.getLooper(), m -> states.add(new int[]{ m.arg1, m.arg2 })));
    }
    /**
     * Takes the given MSG_STATE states in order and returns the last one's arg2.
     */
    private static int expect(LinkedBlockingQueue<int[]> states, int... want) throws Exception
    {
	// want must hold at least one state, else m is still null at the return.
	int[] m = null;
	for(int s : want)
	{
	    // Ten seconds per state, so a missing state fails naming its number instead of blocking
	    // the test.
	    m = states.poll(10, TimeUnit.SECONDS);
	    assertNotNull("no state "+s, m);
	    assertEquals(s, m[0]);
	}
	// For a STOPPED last state this is the exit code, e.g. 0 after stop or 137 after kill -9.
	return m[1];
    }
    private Path reg_conf(){ return Paths.get(m_ctx.getApplicationInfo().dataDir, "files/db/reg.conf"); }
    /**
     * Waits until the service has written its step, and returns its pid.
     */
    private String wait_running() throws Exception
    {
	// Polls every 10 ms for about 10 s.
	for(int i = 0; i<1000 && !Files.exists(reg_conf()); i++)
	    Thread.sleep(10);
	assertTrue("service not running", Files.exists(reg_conf()));
	List<String> pids = util.find_procs(m_exe);
	// Exactly one matching process, so a leftover from an earlier test fails here.
	assertEquals(1, pids.size());
	return pids.get(0);
    }
    /**
     * /proc cmdline and environ separate entries with NUL, so each becomes a space, e.g. "exe
     * --service --sdk ...".
     */
    private static String read(String path) throws Exception
    { return new String(Files.readAllBytes(Paths.get(path))).replace('\0', ' '); }
    private static String perrs()
    { return ShadowLog.getLogsForTag("perr").stream().map(l -> l.msg).collect(Collectors.joining("\n")); }

    @Test public void start_runs_the_service() throws Exception
    {
	m_be.start(false);
	// The worker is already STARTED when start returns, before the process may have written
	// reg.conf.
	assertEquals(be.STATE_STARTED, m_be.m_worker.m_state);
	expect(m_states, be.STATE_STARTING, be.STATE_STARTED);
	String pid = wait_running();
	String cmd = read("/proc/"+pid+"/cmdline");
	// Here the package name goes on the command line as --apkid, not through the pipe.
	assertTrue(cmd, cmd.startsWith(m_exe+" --service --sdk --apkid "+m_ctx.getPackageName()+" --workdir "));
	assertFalse(cmd, cmd.contains(" --install") || cmd.contains(" --apkid-pipe") || cmd.contains("--parent-die-port 0"));
	String env = read("/proc/"+pid+"/environ");
	// Each entry is followed by a space from the NUL replacement, so the trailing space stops TMP
	// from matching a longer value.
	assertTrue(env.contains("TMP="+m_ctx.getCacheDir()+"/tmp ") && env.contains("FD_SP_BACKTRACE=1 "));
	// The stand-in keeps a socket only when it has connected to the parent-die port.
	try(var fds = Files.list(Paths.get("/proc", pid, "fd")))
	{
	    assertTrue(fds.anyMatch(fd -> {
		try { return Files.readSymbolicLink(fd).toString().startsWith("socket:"); }
		catch(Exception e){ return false; }
	    }));
	}
    }
    @Test public void stop_ends_the_service() throws Exception
    {
	m_be.start(false);
	wait_running();
	m_be.stop();
	// A clean stop reports exit code 0 in the STOPPED message.
	assertEquals(0, expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED));
	assertNull(m_be.m_worker);
	assertTrue(util.find_procs(m_exe).isEmpty());
	// A stop is logged as svc_stop, without the svc_exit_err that follows a kill in
	// service_end_is_reported_with_its_step.
	assertTrue(perrs().contains("svc_stop ") && !perrs().contains("svc_exit_err"));
    }
    @Test public void stop_with_dump_moves_the_core() throws Exception
    {
	m_be.start(false);
	wait_running();
	m_be.stop_with_dump();
	expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED);
	// Signal 15 would have ended the stand-in without a core.
	assertTrue(read(util.get_workdir(m_ctx)+"/log/core").startsWith(m_exe+" --service"));
	// The core is moved out of the conf dir, so none remains there.
	assertFalse(util.file_exists(util.get_confdir(m_ctx)+"/core"));
    }
    @Test public void restart_starts_the_pending_worker_after_the_stop() throws Exception
    {
	// With no worker, the restart starts one at once.
	m_be.async_restart(true);
	wait_running();
	// Deleting reg.conf makes the next wait_running wait for the new process instead of finding
	// the old file.
	Files.delete(reg_conf());
	be$worker old = m_be.m_worker;
	// With a worker running, the restart stops it first; the new launch carries --install, checked
	// below.
	m_be.async_restart();
	expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED,
	    be.STATE_STARTING, be.STATE_STARTED);
	assertTrue(read("/proc/"+wait_running()+"/cmdline").contains(" --install "));
	assertNotSame(old, m_be.m_worker);
	// The old worker thread has ended, not only been replaced.
	assertFalse(old.isAlive());
	m_be.stop();
	Files.delete(reg_conf());
	// With no worker left after stop, the restart still reports STOPPING and STOPPED before
	// starting again.
	m_be.async_restart();
	expect(m_states, be.STATE_STOPPING, be.STATE_STOPPED, be.STATE_STARTING, be.STATE_STARTED);
	wait_running();
    }
    @Test public void unregistered_listener_and_quit() throws Exception
    {
	LinkedBlockingQueue<int[]> other = new LinkedBlockingQueue<>();
	Messenger m = listener(other);
	m_be.register_listener(m);
	m_be.start(false);
	wait_running();
	// Unregistered after STARTED, so the other queue holds only the first two states.
	m_be.unregister_listener(m);
	// In that state already: returns at once.
	m_be.wait_until(be.STATE_STARTED);
	m_be.quit();
	expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED);
	expect(other, be.STATE_STARTING, be.STATE_STARTED);
	// 200 ms of silence shows nothing reached the unregistered listener during quit.
	assertNull(other.poll(200, TimeUnit.MILLISECONDS));
	assertNull(m_be.m_worker);
	// quit also ends the monitor's looper thread.
	assertFalse(m_be.m_mon.getLooper().getThread().isAlive());
	// With no worker, wait_until returns at once.
	m_be.wait_until(be.STATE_STARTED);
    }
    @Test public void wait_until_returns_once_the_state_is_passed() throws Exception
    {
	m_be.start(false);
	String pid = wait_running();
	// wait_until(STARTED) must return once the worker has moved past STARTED, not only while it is
	// in it.
	Thread waiter = new Thread(() -> m_be.wait_until(be.STATE_STARTED));
	// The monitor stays at STOPPING while this lock is held.
	synchronized(m_be){
	    new ProcessBuilder("kill", "-9", pid).start().waitFor();
	    while(m_be.m_worker.m_state!=be.STATE_STOPPING)
		Thread.sleep(10);
	    waiter.start();
	    // Joined with the lock still held, so the waiter must return at STOPPING, before the
	    // worker can reach STOPPED.
	    waiter.join(10000);
	    assertFalse(waiter.isAlive());
	}
    }
    @Test public void service_end_is_reported_with_its_step() throws Exception
    {
	// With a svc_ver file in the conf dir, the launch uses --apkid-pipe, checked below.
	Files.write(Paths.get(util.get_confdir(m_ctx), util.SVC_VER_FILE), "1.29.537\n".getBytes());
	m_be.start(false);
	// The stand-in writes its step only once the apkid that came down the pipe matched.
	String pid = wait_running();
	assertTrue(read("/proc/"+pid+"/cmdline").contains(" --apkid-pipe "));
	new ProcessBuilder("kill", "-9", pid).start().waitFor();
	// 137 is 128 plus signal 9.
	assertEquals(137, expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED));
	// In order: svc_start, then svc_exit_err with exit code, up time and step name running, then
	// svc_stop with the same code.
	assertTrue(perrs(), perrs().matches("(?s)svc_start .*\nsvc_exit_err exit code 137 up time \\d+ step running\nsvc_stop .*exit code 137"));
    }
    @Test public void unknown_step_falls_back_to_none() throws Exception
    {
	m_be.start(false);
	String pid = wait_running();
	// Overwrites the service's step with svc_step(10), which the step names don't cover.
	Files.write(reg_conf(), "svc_step(10)".getBytes());
	new ProcessBuilder("kill", "-9", pid).start().waitFor();
	expect(m_states, be.STATE_STARTING, be.STATE_STARTED, be.STATE_STOPPING, be.STATE_STOPPED);
	// The step name is then empty, so the line ends in "step " and a newline.
	assertTrue(perrs(), perrs().contains("svc_exit_err exit code 137 up time ") && perrs().contains(" step \n"));
    }
    @Test public void version_cmp_compares_number_by_number()
    {
	assertEquals(0, util.version_cmp("1.29.537", "1.29.537"));
	assertTrue(util.version_cmp("1.29.99", "1.29.537")<0);
	assertTrue(util.version_cmp("1.30", "1.29.537")>0);
	// "" has no numbers and so is below "0"; 99 and 537 compare as numbers, not as text.
	assertTrue(util.version_cmp("", "0")<0);
    }
    @Test public void kill_stops_escalating_at_a_foreign_or_missing_process() throws Exception
    {
	// Built without being started, only to call exit.
	be$worker w = new be$worker(m_be, false);
	// With no process of the executable, exit(false) stops at NOT_FOUND.
	assertEquals(util$killall_t.NOT_FOUND, w.exit(false));
	// setpriv runs the executable under another uid than this test's, so killall's uid check fails
	// before any signal is sent.
	Process p = new ProcessBuilder("setpriv", "--reuid=65534", "--regid=65534", "--clear-groups", m_exe).start();
	try {
	    for(int i = 0; i<1000 && util.find_procs(m_exe).isEmpty(); i++)
		Thread.sleep(10);
	    assertEquals(util$killall_t.UID_MISMATCH, w.exit(false));
	    assertTrue(p.isAlive());
	    // Writes the queued perr to the log so perrs() can read it.
	    util.perr_p_try();
	    assertEquals("svc_kill_failed UID_MISMATCH", perrs());
	} finally {
	    // Ended and waited for, so no foreign process is left for the next test's single-pid
	    // check.
	    p.destroyForcibly().waitFor();
	}
    }
}
