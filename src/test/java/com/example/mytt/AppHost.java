/*
 * Shared set-up for the app tests. start reuses one cloud, ends the previous service's connection,
 * clears the GlinkAgent and ScanDeviceUDP singletons by reflection, and resets the service's
 * static login user and connection flag before it builds a fresh GlinkTcpService. openDeviceList
 * reaches the device list through a real login. waitFor polls a condition while it runs the main
 * looper, so callbacks posted from worker threads get delivered.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.example.mytt.dao.DeviceInfoDao;
import com.example.mytt.data.DeviceInfoCache;

import com.example.mytt.interFace.IGlinkTcpFacade;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.service.GlinkTcpService;
import com.example.standin.CloudStandIn;
import com.valnotix.smartswitch.R;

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
	/**
	 * Created on the first start and then shared by every test; CloudConnectionTest replaces it
	 * after stopping it.
	 */
	public static CloudStandIn cloud;
	/**
	 * The facade from the previous start, kept so the next start can end its connection first.
	 */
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
		// Resets the service's static state: no user logged in, and IS_CONNECTION set to true.
		GlinkTcpService.strLoginUser = "";
		GlinkTcpService.IS_CONNECTION = true;
		Application app = RuntimeEnvironment.getApplication();
		GlinkTcpService service = Robolectric.buildService(GlinkTcpService.class).create().get();
		// The onBind result serves both as the facade kept here and as the IBinder handed to
		// Robolectric for bindService.
		lastFacade = (IGlinkTcpFacade) service.onBind(null);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GlinkTcpService.class),
				lastFacade.asBinder());
		return service;
	}

	/** Saves the devices on the phone, logs in from LoginActivity as a user would and opens the list it starts. */
	public static DeviceListActivity openDeviceList(String user, String... macs) throws Exception {
		DeviceInfoDao dao = new DeviceInfoDao(RuntimeEnvironment.getApplication());
		for (String mac : macs) {
			// Each MAC is stored as a device named "dev" of type "1".
			dao.insertSingleData(new DeviceInfoCache(null, "dev", "", mac, "1"));
		}
		dao.closeDb();
		// The password is the same as the user name, which is what gets typed below.
		cloud.addUser(user, user);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.edUser)).setText(user);
		((EditText) login.findViewById(R.id.edPwd)).setText(user);
		login.findViewById(R.id.btnLogin).performClick();
		// peek leaves the intent in place, so getNextStartedActivity can take it on the next line.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(DeviceListActivity.class, next).setup().get();
	}

	private static void clear(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		// The receiver is null because both fields are static.
		field.set(null, null);
	}

	/** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The wait gives up after 20 seconds; each round runs the due main-looper tasks and then
		// sleeps 20 ms so other threads can move on.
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
