/*
 * Checks the LAN path and the cloud path to the same device. On Wi-Fi, the app must find
 * LanDevice, hold a TCP socket to it in SocketThreadManager, and exchange switch, timer and
 * countdown frames over it, with no cloud frame naming the device. On mobile data, the same tap
 * must go through AppHost.cloud, with no socket and no LAN broadcast. Each test sets the shadowed
 * network before opening the list. dropLan closes any socket after each test and waits until the
 * manager no longer returns it. List, screen and broadcast helpers come from ColorAndBindTest and
 * SwitchTest.
 */
package com.example.mytt;

import static com.example.mytt.ColorAndBindTest.broadcasts;
import static com.example.mytt.ColorAndBindTest.openList;
import static com.example.mytt.ColorAndBindTest.row;
import static com.example.mytt.SwitchTest.closed;
import static com.example.mytt.SwitchTest.dial;
import static com.example.mytt.SwitchTest.open;
import static com.example.mytt.SwitchTest.pickTime;
import static com.example.mytt.SwitchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.example.mytt.interFace.GDevice;
import com.example.mytt.interFace.QueryDeviceStateListener;
import com.example.mytt.service.GlinkAgent;
import com.example.mytt.udpTest.SocketThreadManager;
import com.example.standin.LanDevice;
import com.example.standin.SimSwitch;
import com.valnotix.smartswitch.R;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The LAN path: UDP search, TCP 8080 to the device, frames and answers over it. */
@RunWith(RobolectricTestRunner.class)
public class LanTest {
	private static final String LAN = LanDevice.MAC.toLowerCase();
	/**
	 * A device reached only through the cloud, in contrast to LAN.
	 */
	private static final String OTHER = "e1e2e3e4e5e6";
	private Application app;

	@Before
	public void start() throws Exception {
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The LAN connection outlives the test's application: close it, so later tests go by the cloud. */
	@After
	public void dropLan() throws Exception {
		Socket socket = SocketThreadManager.sharedInstance(app).getTCPClient(LAN);
		if (socket != null) {
			socket.close();
			// Without this wait, a later test could still find the closed socket registered under
			// the LAN MAC.
			AppHost.waitFor(() -> SocketThreadManager.sharedInstance(app).getTCPClient(LAN) == null);
		}
	}

	@Test
	public void onWifiTheDeviceIsFoundAndSpokenToOverTheLan() throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F; // 127.0.0.1
		dhcp.gateway = 0x0100007F;
		dhcp.netmask = 0x000000FF; // 255.0.0.0
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		network(ConnectivityManager.TYPE_WIFI);
		SimSwitch device = AppHost.cloud.device(LAN);
		device.online = false; // the cloud has lost it: online can only come from the LAN
		device.on = false;
		// OTHER is online in the cloud, so the final query has a device that the cloud does answer
		// for.
		AppHost.cloud.device(OTHER).online = true;
		DeviceListActivity list = openList(LAN, OTHER);
		// Row 0 is LAN, the first MAC given to openList. Its switch can only become visible
		// through the LAN search, since the cloud reports it offline.
		AppHost.waitFor(() -> row(list, 0).findViewById(R.id.imgSwitch).getVisibility() == View.VISIBLE);
		assertTrue(SocketThreadManager.sharedInstance(app).getTCPClient(LAN).isConnected());

		// Frames recorded before the click are skipped below, so only what the click sent is
		// checked for the MAC.
		int cloudFrames = AppHost.cloud.frames.size();
		row(list, 0).findViewById(R.id.imgSwitch).performClick();
		AppHost.waitFor(() -> !broadcasts("BROADCAST_RECVPIPE_STRING_LAN").isEmpty());
		Intent answer = broadcasts("BROADCAST_RECVPIPE_STRING_LAN").get(0);
		assertEquals(LanDevice.MAC.toLowerCase(), answer.getStringExtra("result_mac"));
		// The reply to the switch frame came back as a LAN broadcast, and the device's state
		// changed with it.
		assertTrue(answer.getStringExtra("result_data").startsWith("cc01000101"));
		assertTrue(device.on);
		AppHost.waitFor(() -> shadowOf(((ImageView) row(list, 0).findViewById(R.id.imgSwitch)).getDrawable())
				.getCreatedFromResId() == R.drawable.slip_on);
		List<String> frames = new ArrayList<String>(AppHost.cloud.frames);
		// Works on a copy, since the cloud's frame list may keep growing; no cloud frame sent
		// after the click may contain the LAN MAC.
		for (String f : frames.subList(cloudFrames, frames.size())) {
			assertTrue(f, !f.contains(LAN));
		}

		// the device's own screens take its answers over the LAN too: switch, timers, a new timer, countdown
		shadowOf((ListView) list.findViewById(R.id.lvDevice)).performItemClick(0);
		ControlSwitchActivity control = open(list, ControlSwitchActivity.class);
		// The list click above turned the device on, so the control screen opens showing it on.
		assertEquals(control.getString(R.string.switch_yikai), text(control, R.id.tvNowState));
		control.findViewById(R.id.llSwitch).performClick();
		AppHost.waitFor(() -> control.getString(R.string.switch_yiguan).equals(text(control, R.id.tvNowState)));
		// Locked because the device answers on its own thread; this seeds one timer at index 0, so
		// the timer list should show one row.
		synchronized (device) {
			device.timers.put(0, new byte[] { (byte) 0xc0, 30, 0x3e });
		}
		control.findViewById(R.id.llTimer).performClick();
		TimerListActivity timers = open(control, TimerListActivity.class);
		AppHost.waitFor(() -> ((ListView) timers.findViewById(R.id.lvTimer)).getAdapter().getCount() == 1);
		timers.findViewById(R.id.tvAddTimer).performClick();
		CreateTimerActivity create = open(timers, CreateTimerActivity.class);
		create.findViewById(R.id.rl2).performClick();
		pickTime(8, 0);
		create.findViewById(R.id.btnConfirm).performClick();
		closed(create);
		control.findViewById(R.id.llDefer).performClick();
		DeferActionActivity countdown = open(control, DeferActionActivity.class);
		// Waits for the device's countdown-list answer to arrive over the LAN, the same pattern
		// SwitchTest.answers counts.
		AppHost.waitFor(() -> broadcasts("BROADCAST_RECVPIPE_STRING_LAN").stream()
				.anyMatch(i -> i.getStringExtra("result_data").matches("(?i)cc010002..02.*")));
		// As in SwitchTest.openCountdown, the screen is given time after that answer before a
		// preset is picked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		dial(countdown, R.id.rl1);
		countdown.findViewById(R.id.tvAction).performClick();
		// The action button changes to its stop text only once the countdown has started.
		AppHost.waitFor(() -> countdown.getString(R.string.daojishi_tingzhi).equals(text(countdown, R.id.tvAction)));

		// the cloud is asked about both, and its answer leaves out the device reached on the LAN
		int asked = AppHost.cloud.requests.size();
		List<GDevice> states = new ArrayList<GDevice>();
		GlinkAgent.getInstance().queryDeviceState(List.of(gDevice(LAN), gDevice(OTHER)), new QueryDeviceStateListener() {
			@Override
			public void onQueryDeviceState(List<GDevice> devices, int code) {
				states.addAll(devices);
			}

			@Override
			public IBinder asBinder() {
				return null;
			}
		});
		AppHost.waitFor(() -> !states.isEmpty());
		// The cloud is still asked about LAN, even though the answer must leave it out.
		assertTrue(AppHost.cloud.requests.get(asked).params.get("deviceArray").contains(LAN));
		assertEquals(1, states.size());
		assertEquals(OTHER, states.get(0).getMacAdress());
		// OTHER comes back with status 3.
		assertEquals(3, states.get(0).getDeviceStatus());
	}

	@Test
	public void offWifiTheSameDeviceIsReachedThroughTheCloud() throws Exception {
		// No DHCP is set here, and the active network is mobile, so no LAN search should connect.
		network(ConnectivityManager.TYPE_MOBILE);
		SimSwitch device = AppHost.cloud.device(LAN);
		device.online = true;
		device.on = false;
		DeviceListActivity list = openList(LAN);
		AppHost.waitFor(() -> row(list, 0).findViewById(R.id.imgSwitch).getVisibility() == View.VISIBLE);
		row(list, 0).findViewById(R.id.imgSwitch).performClick();
		AppHost.waitFor(() -> !broadcasts("BROADCAST_RECVPIPE_STRING_WAN").isEmpty());
		assertEquals(LAN, broadcasts("BROADCAST_RECVPIPE_STRING_WAN").get(0).getStringExtra("result_mac"));
		assertTrue(device.on);
		// No LAN socket was opened, and no answer came back through the LAN broadcast.
		assertNull(SocketThreadManager.sharedInstance(app).getTCPClient(LAN));
		assertTrue(broadcasts("BROADCAST_RECVPIPE_STRING_LAN").isEmpty());
	}

	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static GDevice gDevice(String mac) {
		GDevice d = new GDevice();
		d.setMacAdress(mac);
		d.setDevicePswd("888888");
		return d;
	}
}
