package com.example.mytt;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.example.mytt.interFace.IGlinkTcpFacade;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.service.GlinkTcpService;
import com.example.standin.CloudStandIn;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test host: starts the stand-ins of stubs/ once, and hands Robolectric the app's own
 * GlinkTcpService binder for bindService (Robolectric starts no service by itself). The app's
 * singletons outlive a test in Robolectric's sandbox, so each start clears them.
 */
public class AppHost {
	public static CloudStandIn cloud;
	private static IGlinkTcpFacade lastFacade;

	public static GlinkTcpService start() throws Exception {
		if (cloud == null) {
			cloud = CloudStandIn.start();
		}
		if (lastFacade != null) {
			try {
				lastFacade.stopTcpConnect();
			} catch (RuntimeException e) {
				// the earlier test's application is gone
			}
		}
		clear(GlinkAgent.class, "instance");
		clear(com.example.mytt.udpTest.ScanDeviceUDP.class, "scanDeviceUDP");
		GlinkTcpService.strLoginUser = "";
		GlinkTcpService.IS_CONNECTION = true;
		Application app = RuntimeEnvironment.getApplication();
		GlinkTcpService service = Robolectric.buildService(GlinkTcpService.class).create().get();
		lastFacade = (IGlinkTcpFacade) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GlinkTcpService.class),
				lastFacade.asBinder());
		return service;
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
