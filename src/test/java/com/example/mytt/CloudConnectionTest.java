/*
 * Tests of the service's cloud link, driven through GlinkAgent and the screens. setUp restarts the
 * host, makes a new user, and records each connect, close, device-status, pipe-data and
 * login-result broadcast in got, in order of arrival. frames picks the hex frames the cloud
 * received by type and user, and frame builds the exact frame expected, so whole frames can be
 * compared. Timing checks move the main-looper clock with idleFor and sleep briefly to let the
 * socket threads act.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;

import com.example.mytt.data.DeviceInfoCache;
import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.IGlinkTcpFacade;
import com.example.mytt.interFace.MessageEntity;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.service.GlinkTcpService;
import com.example.standin.CloudStandIn;
import com.example.standin.SimSwitch;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/** The cloud connection of GlinkTcpService, driven through GlinkAgent, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest {
	/**
	 * Hex of the mark that starts every cloud frame; frames filters on it together with the type.
	 */
	private static final String MARK = BaseVolume.toHexString("valnotix");
	private static int users;
	private String user;
	/**
	 * The receiver runs on the main looper, so entries arrive only while the looper is run, as
	 * waitFor does.
	 */
	private final List<Intent> got = new ArrayList<Intent>();
	private DeviceListActivity list;
	private GlinkTcpService service;

	@Before
	public void setUp() throws Exception {
		service = AppHost.start();
		user = "net" + (++users) + System.nanoTime() % 100000;
		IntentFilter filter = new IntentFilter("SOCKET_ON_CONNECTED");
		filter.addAction("SOCKET_ON_COLSED");
		filter.addAction("DEVICE_STATUS");
		filter.addAction("BROADCAST_RECVPIPE_STRING_WAN");
		filter.addAction("BUNDLE_KEY_ONLOGIN_DATA");
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/** Logs in on the login screen and opens the device list it starts; waits for the cloud's login reply. */
	private void loggedIn() throws Exception {
		list = AppHost.openDeviceList(user);
		// Login counts as finished at the first SOCKET_ON_CONNECTED after the list opens.
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 1);
	}

	private int count(String action) {
		return (int) got.stream().filter(i -> i.getAction().equals(action)).count();
	}

	private Intent last() {
		return got.get(got.size() - 1);
	}

	/** Frames of one type that reached the cloud holding this test's user, or the given hex. */
	private List<String> frames(String type, String... holding) {
		// By default frames are matched on the user name in hex, so other tests' users on the
		// shared cloud are ignored.
		String h = holding.length > 0 ? holding[0] : BaseVolume.toHexString(user);
		// Locked because socket threads append to this list while it is read.
		synchronized (AppHost.cloud.frames) {
			return AppHost.cloud.frames.stream().filter(f -> f.startsWith(MARK + type) && f.contains(h)).collect(Collectors.toList());
		}
	}

	/** A cloud frame: mark, type, whole length, 0000, payload, XOR parity. */
	private static String frame(String type, String payload) {
		// The length counts the whole frame in bytes: 8 for the mark, 1 for the type, 2 for the
		// length, 2 for the zeros, the payload, and 1 for parity. A 2-byte payload "0a0b" gives
		// 16, written "0010".
		int len = 8 + 1 + 2 + 2 + payload.length() / 2 + 1;
		String body = MARK + type + String.format("%04x", len) + "0000" + payload;
		// The parity byte comes from BaseVolume.getCheck over every byte before it.
		return body + BaseVolume.getCheck(BaseVolume.hexStringToBytes(body));
	}

	@Test
	public void deviceListStartsTheConnectionThatLogsInBeatsAtTheCloudsIntervalAndReportsADrop() throws Exception {
		// A 7-second beat from the cloud is used for the login; it is set back to 30 even if the
		// login fails, so later tests get the usual interval.
		AppHost.cloud.heartbeat = 7;
		try {
			loggedIn();
		} finally {
			AppHost.cloud.heartbeat = 30;
		}
		// Exactly one login frame of type 01 was sent, holding "01" followed by the user name in
		// hex.
		assertEquals(Arrays.asList(frame("01", "01" + BaseVolume.toHexString(user))), frames("01"));
		AppHost.waitFor(() -> frames("02").size() == 1);
		assertEquals(frame("02", BaseVolume.toHexString(user)), frames("02").get(0));
		// Six seconds of looper time bring no second beat; the seventh second brings it, which
		// shows the app follows the cloud's interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The sleep lets a beat sent on another thread reach the cloud before the count is taken.
		Thread.sleep(200);
		assertEquals(1, frames("02").size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.waitFor(() -> frames("02").size() == 2);

		AppHost.cloud.dropConnections();
		AppHost.waitFor(() -> count("SOCKET_ON_COLSED") == 1);
		// the service connects again by itself and logs in anew
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 2);
		assertEquals(2, frames("01").size());

		// the list opened again logs in anew on one connection, not on a second one beside the first
		list = AppHost.openDeviceList(user);
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 3);
		// One push must give exactly one pipe broadcast; two connections would deliver it twice.
		AppHost.cloud.pushData("c1c2c3c4c5c6", "0a0b");
		AppHost.waitFor(() -> count("BROADCAST_RECVPIPE_STRING_WAN") >= 1);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("BROADCAST_RECVPIPE_STRING_WAN"));
	}

	@Test
	public void aDropWithoutANetworkReconnectsOnlyWhenANetworkOtherThanTheDevicesHotspotComesBack() throws Exception {
		loggedIn();
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network at the moment of the drop, the service has nothing to reconnect over.
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.cloud.dropConnections();
		AppHost.waitFor(() -> count("SOCKET_ON_COLSED") == 1);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// Coming back on the device's hotspot makes no new login: after a second there is still
		// one login frame and one connect.
		shadowOf(wifi).setSSID("Hi-Switch_5E4F");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, frames("01").size());
		assertEquals(1, count("SOCKET_ON_CONNECTED"));

		// On an ordinary network, the same broadcast brings a reconnect and a second login frame.
		shadowOf(wifi).setSSID("home");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 2);
		assertEquals(2, frames("01").size());
	}

	@Test
	public void theServiceReportsItsLinkAndAfterTwoStopsAndALoginItStillFollowsTheNetwork() throws Exception {
		loggedIn();
		assertTrue(((IGlinkTcpFacade) service.onBind(null)).isServiceConnected());
		// The service's send-pipe listener is called as if a local onLogin had failed with flag 1;
		// the service passes the reason on as DATA_ERROR_REASON.
		service.mSendPipeListener.onSendLocalPipeData(new MessageEntity("", "", "onLogin"), 1, "refused");
		AppHost.waitFor(() -> count("BUNDLE_KEY_ONLOGIN_DATA") == 1);
		assertEquals("refused", last().getStringExtra("DATA_ERROR_REASON"));

		// Two stops in a row still let the next login connect, and after that the link still
		// returns when the network does.
		GlinkAgent.getInstance().stopTcpConnect();
		GlinkAgent.getInstance().stopTcpConnect();
		list = AppHost.openDeviceList(user);
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 2);
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored after the drop.
		NetworkInfo net = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AppHost.cloud.dropConnections();
		AppHost.waitFor(() -> count("SOCKET_ON_COLSED") == 1);
		shadowOf(cm).setActiveNetworkInfo(net);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 3);
	}

	@Test
	public void aCloudThatRefusesIsTriedAgainAfter30sNotAtOnce() throws Exception {
		loggedIn();
		// Stopping the cloud drops the link, and the reconnect is then refused; exactly two closes
		// after half a second shows no immediate retry.
		AppHost.cloud.stop();
		try {
			AppHost.waitFor(() -> count("SOCKET_ON_COLSED") >= 2);	// the drop, then the refused connect
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(2, count("SOCKET_ON_COLSED"));
		} finally {
			// A new cloud is started in finally so later tests always have one.
			AppHost.cloud = CloudStandIn.start();
		}
		// Thirty seconds of looper time fire the delayed retry, which now connects.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		AppHost.waitFor(() -> count("SOCKET_ON_CONNECTED") == 2);
	}

	@Test
	public void queryDeviceStateGivesEachDevicesCodeAndStatusFramesReachTheScreens() throws Exception {
		loggedIn();
		// Each MAC gets its own cloud state: online, offline, not activated, or locked with
		// another password. A fifth MAC the cloud doesn't know is added, and every query sends the
		// password "wrong".
		String on = "a1a2a3a4a501", off = "a1a2a3a4a502", fresh = "a1a2a3a4a503", locked = "a1a2a3a4a504";
		AppHost.cloud.device(on).online = true;
		AppHost.cloud.device(off).online = false;
		AppHost.cloud.device(fresh).activated = false;
		AppHost.cloud.device(locked).pwd = "right";
		Map<String, Integer> codes = new HashMap<String, Integer>();
		List<GDevice> ask = new ArrayList<GDevice>();
		for (String mac : new String[] { on, off, "a1a2a3a4a5ff", fresh, locked }) {
			ask.add(new DeviceInfoCache("1", "d", "wrong", mac, "1").getGDevice());
		}
		GlinkAgent.getInstance().queryDeviceState(ask, new QueryDeviceStateListener() {
			@Override
			public void onQueryDeviceState(List<GDevice> devices, int code) {
				for (GDevice d : devices) {
					codes.put(d.getMacAdress(), d.getDeviceStatus());
				}
			}

			@Override
			public IBinder asBinder() {
				return null;
			}
		});
		AppHost.waitFor(() -> codes.size() == 5);
		// Expected codes: 3 online, 4 offline, 0 unknown, 5 not activated, and -1 for the wrong
		// password.
		assertEquals(Arrays.asList(3, 4, 0, 5, -1), Arrays.asList(codes.get(on), codes.get(off), codes.get("a1a2a3a4a5ff"),
				codes.get(fresh), codes.get(locked)));

		// An upper-case MAC from the cloud is still reported in lower case; coming online gives
		// status 1 and going offline gives 2.
		AppHost.cloud.setOnline("A1A2A3A4A502", true);
		AppHost.waitFor(() -> count("DEVICE_STATUS") == 1);
		assertEquals(off, last().getStringExtra("DEVICE_MAC"));
		assertEquals(1, last().getIntExtra("DEVICE_STATUS", 0));
		AppHost.cloud.setOnline(off, false);
		AppHost.waitFor(() -> count("DEVICE_STATUS") == 2);
		assertEquals(2, last().getIntExtra("DEVICE_STATUS", 0));
	}

	@Test
	public void sentDataLeavesAsType05ForItsMacAndTheDevicesAnswersReachTheScreens() throws Exception {
		loggedIn();
		String mac = "b1b2b3b4b5b6";
		AppHost.cloud.device(mac).on = false;
		// The command goes out as a type 05 frame of the MAC followed by the payload in lower
		// case; the device answers, switches on, and replies with a CC…DD frame whose byte before
		// DD is matched loosely.
		list.SendData(new DeviceInfoCache("1", "d", "", mac, "1").getGDevice(), "AA01000101FFFFFFFFFFFFFFFFFFFFFFFF6405BB");
		AppHost.waitFor(() -> count("BROADCAST_RECVPIPE_STRING_WAN") == 1);
		assertEquals(Arrays.asList(frame("05", mac + "aa01000101ffffffffffffffffffffffff6405bb")), frames("05", mac));
		assertTrue(AppHost.cloud.device(mac).on);
		assertEquals(mac, last().getStringExtra("result_mac"));
		assertTrue(last().getStringExtra("result_data").matches("CC01000101(FF){12}64[0-9A-F]{2}DD"));

		// data the device sends by itself, two frames back to back
		AppHost.cloud.pushData(mac, "cc0100010fffff");
		// The MAC is sent in upper case but arrives lower case in result_mac, while result_data is
		// reported in upper case.
		AppHost.cloud.pushData("C1C2C3C4C5C6", "0a0b");
		AppHost.waitFor(() -> count("BROADCAST_RECVPIPE_STRING_WAN") == 3);
		Intent first = got.get(got.size() - 2), second = last();
		assertEquals("CC0100010FFFFF", first.getStringExtra("result_data"));
		assertEquals(mac, first.getStringExtra("result_mac"));
		assertEquals("0A0B", second.getStringExtra("result_data"));
		assertEquals("c1c2c3c4c5c6", second.getStringExtra("result_mac"));

		// a stray byte before a frame is passed over
		AppHost.cloud.pushNoise("00");
		AppHost.cloud.pushData(mac, "0c0d");
		AppHost.waitFor(() -> count("BROADCAST_RECVPIPE_STRING_WAN") == 4);
		assertEquals("0C0D", last().getStringExtra("result_data"));
	}

	@Test
	public void aCloudMessageIsFetchedAndShownAsANotification() throws Exception {
		loggedIn();
		// pushMessage returns the new message's id; the app fetches it with getmsg and posts a
		// notification whose text joins the id and the content.
		String id = AppHost.cloud.pushMessage("Title", "Hello");
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		AppHost.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1);
		assertTrue(AppHost.cloud.requests.stream().anyMatch(r -> r.name.equals("getmsg") && id.equals(r.params.get("msgid"))));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("消息ID:" + id + "消息内容：Hello", n.extras.getString(Notification.EXTRA_TEXT));

		// a message the cloud no longer holds shows nothing
		int asked = AppHost.cloud.requests.size();
		// Raw type 0x03 data names an id the cloud won't find; the app still asks for it, so the
		// wait is for a new request, and the sleep and idle give any notification time to appear.
		AppHost.cloud.toApps(0x03, SimSwitch.bytes("0000ffff"));
		AppHost.waitFor(() -> AppHost.cloud.requests.size() > asked);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
	}
}
