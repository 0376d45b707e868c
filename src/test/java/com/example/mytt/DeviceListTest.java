/*
 * Drives DeviceListActivity under Robolectric against AppHost.cloud. It checks what each device
 * row shows, what a row's switch sends, which screens a tap or a long press opens, and that a
 * delete unsubscribes the device and removes it from the saved devices. setUp sets each MAC's
 * cloud state before any login, so the list sees those states when it first asks. tearDown puts
 * the LAN device back online afterwards. login, wifi, row, state, delete and saved are
 * package-level helpers that AddDeviceTest also calls. row idles the main looper first, so pending
 * list updates are laid out before its views are searched.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mytt.adapter.AllDeviceAdapter;
import com.example.mytt.dao.DeviceInfoDao;
import com.example.mytt.data.DeviceInfoCache;
import com.example.standin.CloudStandIn;
import com.example.standin.LanDevice;
import com.valnotix.smartswitch.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")	// every row on screen
public class DeviceListTest {
	/**
	 * One MAC per row state to check; setUp never touches MISSING. LAN is lowercased because row()
	 * compares the row's "mac:" text exactly and cloud.device is keyed by these same strings.
	 */
	static final String ON = "d4d4d4000001", OFF = "d4d4d4000002", MISSING = "d4d4d4000003", NEW = "d4d4d4000004",
			BADPWD = "d4d4d4000005", LAN = LanDevice.MAC.toLowerCase();
	CloudStandIn cloud;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		cloud = AppHost.cloud;
		// ON is online but switched off, so its row must show the switch (state null); the switch
		// test below relies on it starting off.
		cloud.device(ON).online = true;
		cloud.device(ON).on = false;
		cloud.device(OFF).online = false;
		cloud.device(NEW).activated = false;
		cloud.device(BADPWD).pwd = "other";
		cloud.device(LAN).online = false;	// the cloud says offline; the LAN finds it
	}

	@After
	public void tearDown() {
		// Undoes setUp's offline flag so the LAN device is not left offline for whatever runs
		// next.
		cloud.device(LAN).online = true;
	}

	@Test
	public void rowsShowEachDevicesStateFromTheCloudAndTheLan() throws Exception {
		DeviceListActivity list = login(ON, OFF, MISSING, NEW, BADPWD, LAN);
		// The wait covers the rows whose state arrives later: ON and OFF from the cloud, and LAN
		// only from the LAN search. The three rows after it are asserted once, after that has
		// settled.
		AppHost.waitFor(() -> state(list, LAN) == null && state(list, ON) == null
				&& list.getString(R.string.device_offline).equals(state(list, OFF)));
		assertEquals(list.getString(R.string.shebei_bucunzai), state(list, MISSING));
		assertEquals(list.getString(R.string.device_weijihuo), state(list, NEW));
		assertEquals(list.getString(R.string.shebei_mimacuo), state(list, BADPWD));
	}

	@Test
	public void aRecycledRowOfTheAllDevicesListKeepsNoEarlierState() {
		DeviceInfoCache on = new DeviceInfoCache("1", "a", "", ON, "1"), bad = new DeviceInfoCache("2", "b", "", BADPWD, "1");
		// Online value 1 gives the online label; the BADPWD entry gets 5, and reusing the same row
		// view for it must not carry that label over.
		on.setOnLine(1);
		bad.setOnLine(5);
		AllDeviceAdapter adapter = new AllDeviceAdapter(Arrays.asList(on, bad), RuntimeEnvironment.getApplication());
		// A null convertView makes the adapter inflate a new row; passing that row back for
		// position 1 takes the recycling path, which must clear tvState.
		View row = adapter.getView(0, null, null);
		assertEquals("在线", ((TextView) row.findViewById(R.id.tvState)).getText().toString());
		adapter.getView(1, row, null);
		assertEquals("", ((TextView) row.findViewById(R.id.tvState)).getText().toString());
	}

	@Test
	public void aRowsSwitchSendsOnOrOffAndTheRowFollowsTheDevice() throws Exception {
		DeviceListActivity list = login(ON);
		// Clicking before the SOCKET_ON_CONNECTED broadcast could find no connection to send on,
		// so the test waits for it as well as for the online row.
		AppHost.waitFor(() -> state(list, ON) == null && shadowOf(RuntimeEnvironment.getApplication())
				.getBroadcastIntents().stream().anyMatch(i -> "SOCKET_ON_CONNECTED".equals(i.getAction())));
		// on runs 1 then 0: the first click turns the device on, since setUp left it off, and the
		// second turns it off.
		for (int on = 1; on >= 0; on--) {
			row(list, ON).findViewById(R.id.imgSwitch).performClick();
			int image = on == 1 ? R.drawable.slip_on : R.drawable.slip_off;
			AppHost.waitFor(() -> shadowOf(row(list, ON).<ImageView>findViewById(R.id.imgSwitch).getDrawable())
					.getCreatedFromResId() == image);
			assertEquals(on == 1, cloud.device(ON).on);
			// For on = 1 the data reads ...aa01000101ff...6405bb, and for on = 0 it reads
			// ...aa01000100ff...6404bb; the byte before bb is 4 + on.
			String frame = ON + "aa0100010" + on + "ffffffffffffffffffffffff640" + (4 + on) + "bb";	// type 05, to the device
			assertTrue(cloud.frames.stream().anyMatch(f -> f.startsWith("76616c6e6f74697805") && f.contains(frame)));
		}
		// The row must follow later status pushes, not only the list's first query: it goes to the
		// offline text, then back to the switch.
		cloud.setOnline(ON, false);	// DEVICE_STATUS
		AppHost.waitFor(() -> list.getString(R.string.device_offline).equals(state(list, ON)));
		cloud.setOnline(ON, true);
		AppHost.waitFor(() -> state(list, ON) == null);
	}

	@Test
	public void rowsAndButtonsOpenTheirScreensAndALongPressDeletes() throws Exception {
		DeviceListActivity list = login(ON, OFF);
		ListView lv = list.findViewById(R.id.lvDevice);
		lv.performItemClick(row(list, OFF), 1, 1);	// rows in saved order
		assertOpened(list, ControlSwitchActivity.class, OFF);
		// Long-press menu items 0 and 1 open these screens with ON as the "device" extra; item 2
		// is delete, used by delete() below.
		Class<?>[] screens = { ColorChangeActivity.class, ControlDeviceActivity.class };
		for (int i = 0; i < 2; i++) {
			longPress(list, ON, i);
			assertOpened(list, screens[i], ON);
		}
		list.findViewById(R.id.tvAdd).performClick();
		assertOpened(list, SureDeviceStateActivity.class, null);
		list.findViewById(R.id.tvModeBind).performClick();
		assertOpened(list, ModeBindActivity.class, null);

		delete(list, ON);
		// The delete counts as done only once the cloud has received an Unsubscription request
		// whose deviceID is ON.
		AppHost.waitFor(() -> cloud.requests.stream().anyMatch(r -> r.name.equals("Unsubscription")
				&& ON.equals(r.params.get("deviceID"))));
		assertNull(row(list, ON));
		// Only OFF is left in the saved devices.
		assertEquals(1, saved(list));
	}

	private static void assertOpened(DeviceListActivity list, Class<?> screen, String mac) {
		// getNextStartedActivity consumes the intent, so each call checks the next start in order;
		// a null mac skips the extra check for screens opened without a device.
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		if (mac != null) {
			assertEquals(mac, ((DeviceInfoCache) next.getSerializableExtra("device")).getMac());
		}
	}

	// ---- shared with AddDeviceTest ----

	/** Saves the devices, puts the phone on Wi-Fi, logs in from LoginActivity and opens the list it starts. */
	static DeviceListActivity login(String... macs) throws Exception {
		// The gateway is the same value as the phone's own address; LanTest sets up DHCP the same
		// way.
		wifi("Home", 0x0100007F);
		return AppHost.openDeviceList("listuser", macs);
	}

	/** The phone on this Wi-Fi network; DHCP gives it 127.0.0.1 and this gateway. */
	static void wifi(String ssid, int gateway) {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007F;
		dhcp.gateway = gateway;
		// Same netmask value as LanTest, whose comment gives it as 255.0.0.0.
		dhcp.netmask = 0x000000FF;
		shadowOf(wifi).setDhcpInfo(dhcp);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Code that asks for the active network sees a connected Wi-Fi network, not mobile data.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	static View row(DeviceListActivity list, String mac) {
		ListView lv = list.findViewById(R.id.lvDevice);
		// Idling first lets posted adapter updates lay out the rows. Only rows currently laid out
		// are children, which is why the class asks for a tall screen.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (((TextView) lv.getChildAt(i).findViewById(R.id.tvMac)).getText().toString().equals("mac:" + mac)) {
				return lv.getChildAt(i);
			}
		}
		return null;
	}

	/** The row's state text; null while it shows the switch (online). */
	static String state(DeviceListActivity list, String mac) {
		View row = row(list, mac);
		if (row == null || row.findViewById(R.id.imgSwitch).getVisibility() == View.VISIBLE) {
			// A missing row gives "no row" rather than null, so a wait for state == null cannot
			// pass just because the row has not appeared yet.
			return row == null ? "no row" : null;
		}
		TextView action = row.findViewById(R.id.tvAction);
		// With both the switch and the action text hidden, the row is taken to be still
		// connecting.
		return action.getVisibility() == View.VISIBLE ? action.getText().toString() : "connecting";
	}

	/** A long press on the row and the menu's item. */
	private static void longPress(DeviceListActivity list, String mac, int item) {
		ListView lv = list.findViewById(R.id.lvDevice);
		View row = row(list, mac);
		// The listener is called directly with the row's adapter position, as a real long press
		// would; the id argument is 0.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getPositionForView(row), 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** A long press on the row, "delete" and the confirm. */
	static void delete(DeviceListActivity list, String mac) {
		longPress(list, mac, 2);
		// Idling after the confirm runs the work the delete posts to the main thread.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int saved(Context context) {
		// Opens its own DAO on the given context and closes it after counting, so no database
		// handle stays open.
		DeviceInfoDao dao = new DeviceInfoDao(context);
		int n = dao.queryAllDevice().size();
		dao.closeDb();
		return n;
	}
}
