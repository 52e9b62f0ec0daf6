package io.pelbenor.vpn_api;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Messenger;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The example, with Robolectric as the host app: mvn -B -q test -Dtest=example
 */
@RunWith(RobolectricTestRunner.class)
public class example
{
    private static final String[] STATES = { "UNKNOWN", "STARTING", "STARTED", "STOPPING", "STOPPED" };

    @Test public void run() throws Exception
    {
	// The host's part: where the service executable lies, and where the log goes.
	Context ctx = RuntimeEnvironment.getApplication();
	ctx.getApplicationInfo().nativeLibraryDir = new File("target").getAbsolutePath();
	ShadowLog.stream = System.out;

	conf c = new conf(ctx);
	System.out.println("country_local "+c.get_str(conf.COUNTRY_LOCAL)+", install "+c.get_bool(conf.INSTALL, false));
	HandlerThread listener = new HandlerThread("example_listener");
	listener.start();
	CountDownLatch started_again = new CountDownLatch(2);
	be b = new be(ctx);
	b.register_listener(new Messenger(new Handler(listener.getLooper(), m -> {
	    System.out.println("MSG_STATE "+STATES[m.arg1]+" "+m.arg2);
	    if(m.arg1==be.STATE_STARTED)
		started_again.countDown();
	    return true;
	})));
	b.start(false);
	// STARTED means the launch is imminent: give the service a moment to come up.
	Thread.sleep(1000);
	b.async_restart();
	started_again.await();
	Thread.sleep(1000);
	b.stop();
	b.quit();
	listener.quit();
    }
}
