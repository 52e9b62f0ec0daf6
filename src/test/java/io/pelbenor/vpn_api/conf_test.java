/*
 * Checks conf over the SharedPreferences file named conf, reading that file directly to see what
 * conf does to it. The first test shows a first conf clearing stray keys and writing defaults,
 * then later confs keeping values except a CID of "0". The second shows a listener told only of
 * known keys, and only while registered.
 */
package io.pelbenor.vpn_api;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * conf's settings and its change listeners, as a caller uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class conf_test
{
    private final Context m_ctx = RuntimeEnvironment.getApplication();

    @Test public void first_run_writes_defaults_and_later_runs_keep_values()
    {
	// A key conf does not define, planted before any conf exists.
	m_ctx.getSharedPreferences("conf", Context.MODE_PRIVATE).edit().putString("leftover", "x").commit();
	conf c = new conf(m_ctx);
	assertFalse(m_ctx.getSharedPreferences("conf", Context.MODE_PRIVATE).contains("leftover"));
	assertEquals("us", c.get_str(conf.COUNTRY_LOCAL));
	assertTrue(c.get_bool(conf.INSTALL, false));
	assertEquals("{}", c.get_str(conf.APK_CONFIG));
	// A CID of "0" does not survive into the next conf, unlike "42" below.
	c.set(conf.CID, "0");
	c.set(conf.COUNTRY_LOCAL, "de");
	c.del(conf.APK_CONFIG);
	conf later = new conf(m_ctx);
	assertNull(later.get_str(conf.CID));
	assertEquals("de", later.get_str(conf.COUNTRY_LOCAL));
	// Defaults are not written again on later runs, so the deleted APK_CONFIG stays absent.
	assertNull(later.get_str(conf.APK_CONFIG));
	later.set(conf.CID, "42");
	assertEquals("42", new conf(m_ctx).get_str(conf.CID));
    }
    @Test public void listener_is_told_of_known_keys_until_unregistered()
    {
	conf c = new conf(m_ctx);
	List<Object> told = new ArrayList<>();
	conf$listener l = new conf$listener(){
	    @Override public void on_changed(Object key){ told.add(key); }
	};
	c.register_listener(l);
	// A write through another conf on the same file still reaches c's listener.
	new conf(m_ctx).set(conf.CID, "42");
	// Written straight to the file; the unknown key is not reported.
	m_ctx.getSharedPreferences("conf", Context.MODE_PRIVATE).edit().putString("no_such_key", "x").commit();
	c.unregister_listener(l);
	c.set(conf.CID, "43");
	// Exactly one CID: the write after unregistering added nothing.
	assertEquals(List.of(conf.CID), told);
    }
}
