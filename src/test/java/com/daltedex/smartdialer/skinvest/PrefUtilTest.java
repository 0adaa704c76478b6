/*
 * Tests PrefUtil's setup rules: use before initializeLocal throws, a null context is refused, and
 * only the first context given is kept.
 */
package com.daltedex.smartdialer.skinvest;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilTest
{
	@Before
	public void forgetEarlierTests() throws Exception
	{
		// PrefUtil keeps its state in static fields that outlive one test, so they are cleared by
		// reflection; getDeclaredField throws if they are renamed.
		for (String name : new String[] {"sContext", "sPref"})
		{
			Field field = PrefUtil.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	@Test
	public void useBeforeInitializeThrows()
	{
		assertThrows(IllegalStateException.class, () -> PrefUtil.getKeyString("dialer_download", "empty"));
		assertThrows(IllegalStateException.class, () -> PrefUtil.setKey("dialer_download", "etag"));
		assertThrows(IllegalArgumentException.class, () -> PrefUtil.initializeLocal(null));
	}

	@Test
	public void onlyTheFirstContextCounts()
	{
		Application app = RuntimeEnvironment.getApplication();
		PrefUtil.initializeLocal(app);
		// The wrapper reports another package name, while the assertion below reads the default
		// preferences file of the app's own package.
		PrefUtil.initializeLocal(new ContextWrapper(app)
		{
			@Override
			public String getPackageName()
			{
				return "other";
			}
		});
		PrefUtil.setKey("dialer_download", "etag");
		assertEquals("etag", app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("dialer_download", null));
	}
}
