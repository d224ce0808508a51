package com.rentanix.adlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.rentanix.adlib.dlg.AdlibDialogManager;
import com.rentanix.adlib.platform.AdlibAdConstans;
import com.rentanix.adlib.platform.AdlibAdPlatform;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.AdServer;

/** Starts the ad-server stand-in for each test, points the SDK at it and resets the SDK's singletons. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected AdServer server;

	/** The message codes that handler got, in order. */
	protected final List<Integer> messages = new ArrayList<Integer>();
	protected final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			messages.add(msg.what);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = AdServer.start();
		AdlibAdConstans.CONFIG_URL = server.baseUrl() + "/ad/config/init";
		AdlibAdConstans.CONFIG_URL_ALPHA = server.baseUrl() + "/alpha/ad/config/init";
		AdlibAdConstans.REPORT_URL = server.baseUrl() + "/report";
		reset(AdlibAdPlatform.class, "instance");
		reset(AdlibConfig.class, "_instance");
		reset(AdlibDialogManager.class, "instance");
		AdlibManagerCore.bannerErrCnt = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static void reset(Class<?> c, String field) throws Exception {
		Field f = c.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/** Runs the main looper, its clock in step with real time, until the condition holds (10 s at most). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The first view of that type in the tree under v, or null. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) return (T) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
