/*
 * Robolectric tests of the add-device flow: the device-state screen, Wi-Fi entry on SmartLink,
 * joining the device's own Wi-Fi, and waiting for the result, plus the UDP announcement and the
 * HTTP calls that add a device or change its password. Every screen is built through open, which
 * records its controller so that next and tearDown can take it through pause, stop and destroy.
 * This matters because SmartLinkActivity's UdpServer holds a port that the next test needs.
 * backFromWifiSettings acts out a trip to the system Wi-Fi settings and a return on another
 * network.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.helper.UdpServer;
import com.example.mytt.http.HttpUtl;
import com.example.mytt.interFace.AddDeviceServerListener;
import com.example.mytt.interFace.UpdatePwdDeviceListener;
import com.example.standin.WifiModule;
import com.valnotix.smartswitch.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AddDeviceTest {
	static final int HERE = 0x0100007F, OTHER = 0x0200007F;	// 127.0.0.1 (the stand-in's WifiModule), 127.0.0.2
	/**
	 * Extras the Wi-Fi connect screen reads as the home network's name and password.
	 */
	static final Intent WIFI = new Intent().putExtra("ssid", "Home").putExtra("pwd", "pw");
	/**
	 * Maps each open screen to the controller that drives its lifecycle; close removes the entry,
	 * so tearDown ends only the screens still open.
	 */
	private final Map<Activity, ActivityController<?>> opened = new HashMap<Activity, ActivityController<?>>();

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		// Each test starts with the phone on "Home", with HERE as the gateway.
		DeviceListTest.wifi("Home", HERE);
	}

	@After
	public void tearDown() throws Exception {
		// The keys are copied first because close removes entries from the map during the loop.
		for (Activity a : opened.keySet().toArray(new Activity[0])) {
			close(a);
		}
	}

	@Test
	public void addingADeviceThroughItsOwnWifiSavesSubscribesAndReloadsTheList() throws Exception {
		DeviceListActivity list = DeviceListTest.login();
		list.findViewById(R.id.tvAdd).performClick();
		Activity sure = open(SureDeviceStateActivity.class, shadowOf(list).getNextStartedActivity());
		// Ticking cbLight is what lets Next go on; nextNeedsTheTick shows Next doing nothing
		// without it.
		sure.findViewById(R.id.cbLight).performClick();
		sure.findViewById(R.id.btnNext).performClick();
		Activity smart = open(SmartLinkActivity.class, next(sure, SmartLinkActivity.class));
		assertEquals("Home", text(smart.findViewById(R.id.tvSSID)));
		((EditText) smart.findViewById(R.id.edPwd)).setText("secret");
		smart.findViewById(R.id.tvConfig).performClick();
		Activity connect = open(ConnectDeviceWifiActivity.class, next(smart, ConnectDeviceWifiActivity.class));
		// Joining "Hi-Switch_5F" with gateway HERE puts the phone on the module's Wi-Fi, where
		// connect sends the Home name and password and then starts the waiting screen.
		backFromWifiSettings(connect, "Hi-Switch_5F", HERE);
		AppHost.waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
		Activity waiting = open(WaitConnectActivity.class, next(connect, WaitConnectActivity.class));
		// The module received the network name and password typed on the SmartLink screen.
		assertEquals("Home", AppHost.cloud.wifi.ssid());
		assertEquals("secret", AppHost.cloud.wifi.pwd());

		confirmOutcome(waiting, R.string.lianjie_chenggong);
		String mac = WifiModule.MAC.toLowerCase();
		// The match ignores case because the MAC's case may differ between the module and the
		// request.
		assertTrue(AppHost.cloud.requests.stream().anyMatch(r -> r.name.equals("subscription")
				&& mac.equalsIgnoreCase(r.params.get("deviceID"))));
		AppHost.waitFor(() -> DeviceListTest.state(list, mac) == null);	// reloaded: the new device, online
		DeviceListTest.delete(list, mac);	// and the phone can forget it again
		assertEquals(0, DeviceListTest.saved(list));
	}

	@Test
	public void smartLinksUdpServerTakesTheAnnouncementAndItsConfirmClosesTheScreen() throws Exception {
		Activity smart = open(SmartLinkActivity.class, null);
		// The announcement is sent again on every poll because the server may not be listening
		// yet; polling stops once the success toast shows.
		AppHost.waitFor(() -> {
			try {
				AppHost.cloud.wifi.announce();	// until the server listens
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return smart.getString(R.string.peizhi_chenggong).equals(ShadowToast.getTextOfLatestToast());
		});
		Dialog result = ShadowDialog.getLatestDialog();
		assertEquals(smart.getString(R.string.peizhi_chenggong), text(result.findViewById(R.id.areaName)));
		result.findViewById(R.id.confirm_btn).performClick();
		assertTrue(broadcast("BROADCAST_CONFIG_SUCCESS"));
		assertTrue(smart.isFinishing());
	}

	@Test
	public void nextNeedsTheTickAndAnEmptyPasswordAsksFirst() throws Exception {
		Activity sure = open(SureDeviceStateActivity.class, null);
		sure.findViewById(R.id.btnNext).performClick();
		// Without the tick, Next neither starts a screen nor finishes this one.
		assertNull(shadowOf(sure).getNextStartedActivity());
		assertFalse(sure.isFinishing());

		Activity smart = open(SmartLinkActivity.class, null);
		smart.findViewById(R.id.tvConfig).performClick();
		assertNull(shadowOf(smart).getNextStartedActivity());
		// An empty password first brings up a hint dialog; confirming it goes on with the Home
		// ssid and an empty pwd.
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(smart.getString(R.string.peizhi_mimakong), text(hint.findViewById(R.id.areaName)));
		hint.findViewById(R.id.confirm_btn).performClick();
		Intent connect = next(smart, ConnectDeviceWifiActivity.class);
		assertEquals("Home", connect.getStringExtra("ssid"));
		assertEquals("", connect.getStringExtra("pwd"));
	}

	@Test
	public void backFromWifiSettingsOnAnotherNetworkAsksForTheDevicesWifi() throws Exception {
		Activity connect = open(ConnectDeviceWifiActivity.class, WIFI);
		assertNull(ShadowDialog.getLatestDialog());	// the first onResume checks nothing
		backFromWifiSettings(connect, "Office", HERE);
		Dialog hint = ShadowDialog.getLatestDialog();
		assertEquals(connect.getString(R.string.lianjie_tishi), text(hint.findViewById(R.id.areaName)));
		// This hint has no cancel button, so the user can only go back to Wi-Fi settings.
		assertEquals(View.GONE, hint.findViewById(R.id.cancel_btn).getVisibility());
		hint.findViewById(R.id.confirm_btn).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());

		// on a device's Wi-Fi where none answers, leaving the screen ends the search and its dialog
		backFromWifiSettings(connect, "Hi-Switch_61", 0x0300007F);
		Dialog searching = ShadowDialog.getLatestDialog();
		assertTrue(searching.isShowing());
		close(connect);
		// After close, the handler no longer holds findRunnable, so the search is over, and its
		// dialog has been dismissed.
		assertFalse(((ConnectDeviceWifiActivity) connect).handler.hasCallbacks(((ConnectDeviceWifiActivity) connect).findRunnable));
		assertFalse(searching.isShowing());
	}

	@Test
	public void aDeviceThatAnswersTheSearchButNotTheSettingsFails() throws Exception {
		try (DatagramSocket mute = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), WifiModule.PORT))) {
			new Thread(() -> {
				try {
					DatagramPacket p = new DatagramPacket(new byte[256], 256);
					mute.receive(p);
					mute.send(new DatagramPacket("0A1B2C3D4E60".getBytes(), 12, p.getSocketAddress()));
				} catch (Exception e) {
				}
			}).start();
			Activity connect = open(ConnectDeviceWifiActivity.class, WIFI);
			backFromWifiSettings(connect, "Hi-Switch_60", OTHER);
			AppHost.waitFor(() -> connect.getString(R.string.peizhi_shibai).equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(connect).getNextStartedActivity());
		}
	}

	@Test
	public void withoutACloudSessionTheNewDeviceIsSavedButNotAdded() throws Exception {
		Robolectric.buildActivity(LoginActivity.class).setup();	// the app started, nobody logged in
		Activity waiting = open(WaitConnectActivity.class, new Intent().putExtra("DEVICE",
				new DeviceInfoCache("", "dev", "", "0a1b2c3d4e5f", "TYPE_DEFAULT")));
		confirmOutcome(waiting, R.string.lianjie_shibai);
		// The device is still stored on the phone even though the cloud would not add it.
		assertEquals(1, DeviceListTest.saved(waiting));
	}

	@Test
	public void theCloudsRefusalsOfAnAddedMacOrAPasswordChangeReachTheListener() throws Exception {
		List<Integer> codes = new ArrayList<Integer>();
		// One local class implements both listener types, so a single list collects the codes of
		// both; asBinder simply returns null.
		class Listener implements AddDeviceServerListener, UpdatePwdDeviceListener {
			public void onAddDevice(String mac, int flag, String msg) {
				codes.add(flag);
			}

			public void onUpdatePwdDevice(String mac, int code, String pwd) {
				codes.add(code);
			}

			public IBinder asBinder() {
				return null;
			}
		}
		// The first add of an unknown MAC gives flag 1 and the repeat gives 2; the password change
		// with no session gives -2. Each wait makes sure a call has answered before the next one
		// starts, which keeps the order fixed.
		new HttpUtl().addDeviceToServer("adadad000011", new Listener());
		AppHost.waitFor(() -> codes.size() == 1);
		new HttpUtl().addDeviceToServer("adadad000011", new Listener());	// now known: "mac exists"
		AppHost.waitFor(() -> codes.size() == 2);
		new HttpUtl().updateDevicePwd("adadad000011", "", "new", "0", new Listener());	// no session: "token invalid"
		AppHost.waitFor(() -> codes.size() == 3);
		assertEquals(Arrays.asList(1, 2, -2), codes);
	}

	// ---- helpers ----

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the screen through create, start and resume; the controller is kept for the
		// later lifecycle steps.
		ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
		opened.put(c.get(), c);
		return c.get();
	}

	/** Ends the screen as Android does; SmartLinkActivity's UdpServer then lets its port go. */
	private void close(Activity a) throws InterruptedException {
		// A screen can be closed only once: a second close finds no controller to drive.
		ActivityController<?> c = opened.remove(a);
		c.pause().stop().destroy();
		if (a instanceof SmartLinkActivity) {
			AppHost.waitFor(() -> {
				// Binding works only after UdpServer has let go of the port; a SocketException
				// means the port is still held, and the wait tries again.
				try (DatagramSocket s = new DatagramSocket(UdpServer.PORT)) {	// bound alone: no server shares it
					return true;
				} catch (SocketException e) {
					return false;
				}
			});
		}
	}

	/** The screen started next; the one that started it finished, and ends. */
	private Intent next(Activity from, Class<?> screen) throws InterruptedException {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertTrue(from.isFinishing());
		close(from);
		return next;
	}

	/** tvConfig opens Wi-Fi settings; the user joins the network there and comes back. */
	private void backFromWifiSettings(Activity connect, String ssid, int gateway) {
		connect.findViewById(R.id.tvConfig).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());
		// Pause and stop stand for leaving to settings; the network is changed while stopped, and
		// restart through resume makes the screen check again in onResume.
		opened.get(connect).pause().stop();
		DeviceListTest.wifi(ssid, gateway);
		opened.get(connect).restart().start().resume();
	}

	/** The outcome dialog shows the text; its confirm broadcasts BROADCAST_CONFIG_SUCCESS and closes the screen. */
	private static void confirmOutcome(Activity waiting, int text) throws Exception {
		// The dialog must be both present and showing, so an earlier dialog that was dismissed
		// doesn't end the wait.
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog outcome = ShadowDialog.getLatestDialog();
		assertEquals(waiting.getString(text), text(outcome.findViewById(R.id.areaName)));
		outcome.findViewById(R.id.confirm_btn).performClick();
		assertTrue(broadcast("BROADCAST_CONFIG_SUCCESS"));
		assertTrue(waiting.isFinishing());
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	private static boolean broadcast(String action) {
		// True if any broadcast with this action was sent through the application during the test.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> action.equals(i.getAction()));
	}
}
