package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.mytt.dao.CmdListenerInfoDao;
import com.example.mytt.dao.CommandInfoDao;
import com.example.mytt.data.CmdListenerInfoCache;
import com.example.mytt.data.CommandInfoCache;
import com.example.mytt.udpTest.SocketThreadManager;
import com.example.standin.CloudStandIn;
import com.example.standin.SimSwitch;
import com.valnotix.smartswitch.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

/** The command console, its commands and listeners, voice commands and the state log. */
@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
	/**
	 * Device the console is opened for; frames sent for it contain this MAC in lower case,
	 * followed by the data.
	 */
	private static final String MAC = "a1b2c3d4e5f6";
	/**
	 * The two saved commands; the tests find CC01000101FF in the reply to SWITCH_ON and
	 * cc01000100ff in the reply to SWITCH_OFF.
	 */
	private static final String SWITCH_ON = "AA01000101FFFFFFFFFFFFFFFFFFFFFFFF6405BB";
	private static final String SWITCH_OFF = "AA01000100FFFFFFFFFFFFFFFFFFFFFFFF6404BB";
	private static final String WAN = "76616c6e6f74697805";	// "valnotix" + type 05

	private Application app;
	/**
	 * Taken from AppHost in setUp, after AppHost.start.
	 */
	private CloudStandIn cloud;
	/**
	 * Simulated switch of the console's device, set by openConsole.
	 */
	private SimSwitch device;
	/**
	 * Set by the receiver that openConsole registers; JUnit builds a new instance per test, so it
	 * starts false each time.
	 */
	private boolean connected;

	@Before
	public void setUp() throws Exception {
		// AppHost.start must come first, because cloud is read from AppHost afterwards.
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		cloud = AppHost.cloud;
	}

	// ---- the jobs ----

	@Test
	public void consoleSendsListsDeletesAndShowsWhatTheDeviceSays() throws Exception {
		// Commands are saved before the console opens, so its list shows both.
		saveCommand("On", SWITCH_ON);
		saveCommand("Off", SWITCH_OFF);
		ControlDeviceActivity console = openConsole(MAC);
		ListView cmds = console.findViewById(R.id.cmd_list);
		assertEquals(2, cmds.getCount());

		// a tap sends the command and adds a fasong line; the switch's reply is a jieshou_wan line
		click(cmds, 0);
		// The wait needs both the switch turned on and the reply line shown, since sending and
		// receiving run off the main thread.
		AppHost.waitFor(() -> device.on && info(console).contains(console.getString(R.string.jieshou_wan)));
		// sentSince lower-cases the expected text, so the upper-case command still matches the
		// frame.
		assertTrue(sentSince(0, MAC + SWITCH_ON));
		assertTrue(info(console).contains(console.getString(R.string.fasong) + SWITCH_ON));
		assertTrue(info(console).contains("CC01000101FF"));

		console.findViewById(R.id.tvClear).performClick();
		assertEquals("", info(console));

		// a long press and confirm deletes the command, also from the database
		longPress(cmds, 0);
		// Confirming removes the row and the database entry, leaving Off.
		confirm();
		assertEquals(1, cmds.getCount());
		assertEquals("Off", savedCommands().get(0).getName());
	}

	@Test
	public void lanAnswersShowAsLanLines() throws Exception {
		// A MAC that the console reaches over the LAN rather than through the cloud.
		String lan = "4a4b4c4d4e4f";
		saveCommand("On", SWITCH_ON);
		saveCommand("Off", SWITCH_OFF);
		// Fakes a connected Wi-Fi network and its DHCP data, so the console takes the LAN path;
		// the wait on getTCPClient confirms a client was made.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = dhcp.gateway = 0x0100007F;
		dhcp.netmask = 0x000000FF;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		ControlDeviceActivity console = openConsole(lan);
		AppHost.waitFor(() -> SocketThreadManager.sharedInstance(app).getTCPClient(lan) != null);

		// Frames recorded before the loop are skipped when checking that nothing for this MAC went
		// through the cloud.
		int before = cloud.frames.size();
		// each send keeps its line, its result line and the answer's line, however the three interleave
		String sent = console.getString(R.string.fasong), answer = console.getString(R.string.jieshou_lan);
		// i % 2 alternates Off for odd i and On for even i; i = 20 is even, so On is last and
		// device.on ends true.
		for (int i = 1; i <= 20; i++) {
			click(console.findViewById(R.id.cmd_list), i % 2);
			int sends = i;
			// Counting lines instead of checking their order tolerates any interleaving; each
			// round waits until both counts equal i.
			AppHost.waitFor(() -> count(info(console), sent + "成功") == sends && count(info(console), answer) == sends);
		}
		// The twenty sends split evenly: ten of each command and ten of each answer.
		assertEquals(10, count(info(console), sent + SWITCH_ON));
		assertEquals(10, count(info(console), sent + SWITCH_OFF));
		assertEquals(10, count(info(console), "cc01000101ff"));
		assertEquals(10, count(info(console), "cc01000100ff"));
		assertTrue(device.on);
		assertFalse(sentSince(before, lan));
		// Closes the client that SocketThreadManager holds for this MAC.
		SocketThreadManager.sharedInstance(app).getTCPClient(lan).close();
	}

	@Test
	public void consoleFollowsTheDeviceStateAndOpensTheLog() throws Exception {
		ControlDeviceActivity console = openConsole(MAC);
		TextView state = console.findViewById(R.id.tvState);
		// Each change of online state must reach tvState before the next one is made.
		cloud.setOnline(MAC, true);
		AppHost.waitFor(() -> state.getText().toString().equals("在线"));
		cloud.setOnline(MAC, false);
		AppHost.waitFor(() -> state.getText().toString().equals("离线"));

		// the connection comes back while the device shows offline: the console asks the cloud, a toast per code
		device.online = true;
		// Dropping the cloud connections makes the console reconnect; with the switch now online,
		// it shows 在线 and the zaixian toast.
		cloud.dropConnections();
		AppHost.waitFor(() -> state.getText().toString().equals("在线"));
		assertEquals(console.getString(R.string.zaixian), ShadowToast.getTextOfLatestToast());
		// With a password set on the switch, the next reconnect ends in the password-error toast.
		device.pwd = "secret";
		cloud.dropConnections();
		AppHost.waitFor(() -> "密码错误！".equals(ShadowToast.getTextOfLatestToast()));

		state.performClick();
		assertEquals(LogActivity.class.getName(), shadowOf(console).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void commandsAndListenersAreAddedListedAndDeleted() throws Exception {
		ControlDeviceActivity console = openConsole(MAC);
		ListView consoleCmds = console.findViewById(R.id.cmd_list);
		// btn_cmd starts the editor, whose lists share the database with the console.
		console.findViewById(R.id.btn_cmd).performClick();
		CmdListenerActivity screen = start(console, CmdListenerActivity.class);
		ListView list = screen.findViewById(R.id.lvCmd);

		// a send command: the console lists it at once (UPDATE_CMD)
		screen.findViewById(R.id.tvAdd).performClick();
		// The spaces typed in the send data are gone from the saved command, which equals
		// SWITCH_ON.
		fillPopup("On", null, "AA01 0001 01FFFFFFFFFFFFFFFFFFFFFFFF6405BB");
		// Lets the posted update reach the console's list before counting.
		idle();
		assertEquals(1, list.getCount());
		assertEquals(1, consoleCmds.getCount());
		assertEquals(SWITCH_ON, ((CommandInfoCache) consoleCmds.getAdapter().getItem(0)).getData());

		// a listener, saved open; the same name again is refused
		screen.findViewById(R.id.tvListenerCmd).performClick();
		screen.findViewById(R.id.tvAdd).performClick();
		// An empty listen field is refused with edit_command and the window stays open, so the
		// next fillPopup fills it again.
		fillPopup("Echo", "", "0304");
		assertEquals(screen.getString(R.string.edit_command), ShadowToast.getTextOfLatestToast());
		fillPopup("Echo", "0102", "0304");
		assertEquals(1, list.getCount());
		screen.findViewById(R.id.tvAdd).performClick();
		// A second listener named Echo is refused with cmd_haved, so only one is saved.
		fillPopup("Echo", "0506", "0708");
		assertEquals(screen.getString(R.string.cmd_haved), ShadowToast.getTextOfLatestToast());
		assertEquals(1, savedListeners().size());

		// deleting from each list
		longPress(list, 0);
		confirm();
		assertEquals(0, list.getCount());
		assertEquals(0, savedListeners().size());
		// Back on the send list, the one command is deleted; idle lets the console's list catch
		// up.
		screen.findViewById(R.id.tvSendCmd).performClick();
		longPress(list, 0);
		confirm();
		idle();
		assertEquals(0, savedCommands().size());
		assertEquals(0, consoleCmds.getCount());
	}

	@Test
	public void listenerAnswersOnlyWhileOpenAndItsStateIsSaved() throws Exception {
		// The listener is stored open, so the console answers matching data.
		saveListener("Echo", "0a0b", "0304");
		// Two DAOs on the same database: closing one must leave the other usable.
		CmdListenerInfoDao first = new CmdListenerInfoDao(app), second = new CmdListenerInfoDao(app);
		first.closeDb();	// closes its own handle only
		assertTrue(second.isCmdExist("Echo"));
		second.closeDb();
		ControlDeviceActivity console = openConsole(MAC);
		String wan = console.getString(R.string.jieshou_wan), reply = console.getString(R.string.fasong) + "0304";
		cloud.pushData("0a0b0c0d0e0f", "0a0b");	// another device's data: neither shown nor answered
		// Data from the console's device that matches the listen value makes the console send 0304
		// back through the cloud.
		cloud.pushData(MAC, "0a0b");
		AppHost.waitFor(() -> sentSince(0, MAC + "0304"));
		assertEquals(1, count(info(console), wan));
		assertEquals(1, count(info(console), reply));

		// the listener's image closes it: saved, and the console no longer answers
		console.findViewById(R.id.btn_cmd).performClick();
		CmdListenerActivity screen = start(console, CmdListenerActivity.class);
		screen.findViewById(R.id.tvListenerCmd).performClick();
		ListView list = screen.findViewById(R.id.lvCmd);
		ImageView image = row(list, 0).findViewById(R.id.imgState);
		// One click closes the listener and saves LISTENER_STATE_CLOSE.
		image.performClick();
		assertEquals("LISTENER_STATE_CLOSE", savedListeners().get(0).getListenerState());
		// Fetching the row again reads the view as bound after the change.
		image = row(list, 0).findViewById(R.id.imgState);
		assertEquals(R.drawable.define_close, shadowOf(image.getDrawable()).getCreatedFromResId());
		cloud.pushData(MAC, "0a0b");
		// The data is still shown as received, but after idling, the reply count stays at one.
		AppHost.waitFor(() -> count(info(console), wan) == 2);
		idle();
		assertEquals(1, count(info(console), reply));
	}

	@Test
	public void voiceCommandSendsTheNamedCommandThroughTheConsole() throws Exception {
		saveCommand("On", SWITCH_ON);
		// RECORD_AUDIO is granted up front, before the recognizer is started.
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
		ControlDeviceActivity console = openConsole(MAC);
		console.findViewById(R.id.tvYuYin).performClick();
		AsrDemo asr = start(console, AsrDemo.class);
		asr.findViewById(R.id.isr_recognize).performClick();
		// Results are fed through Robolectric's shadow of the recognizer the screen created last.
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();

		// A phrase that names no saved command only shows in isr_text; nothing is sent, so tvInfo
		// stays empty.
		shadowOf(recognizer).triggerOnResults(heard("hello"));
		idle();
		assertEquals("hello", ((TextView) asr.findViewById(R.id.isr_text)).getText().toString());
		assertEquals("", info(console));

		// Saying a saved command's name sends its data through the console, as a tap would.
		shadowOf(recognizer).triggerOnResults(heard("On"));
		AppHost.waitFor(() -> device.on);
		assertTrue(info(console).contains(console.getString(R.string.fasong) + SWITCH_ON));
	}

	@Test
	public void stateChangesAreLoggedNewestFirstAndCleared() throws Exception {
		ControlDeviceActivity console = openConsole(MAC);
		TextView state = console.findViewById(R.id.tvState);
		// Two changes at least a second apart give two log entries with distinct times.
		cloud.setOnline(MAC, false);
		AppHost.waitFor(() -> state.getText().toString().equals("离线"));
		Thread.sleep(1000); // the log keeps whole seconds
		cloud.setOnline(MAC, true);
		AppHost.waitFor(() -> state.getText().toString().equals("在线"));

		state.performClick();
		LogActivity log = start(console, LogActivity.class);
		ListView list = log.findViewById(R.id.lvLog);
		// Newest first: row 0 is the later 在线 with the MAC as its name, and row 1 the earlier 离线.
		assertEquals(2, list.getCount());
		assertEquals("在线", ((TextView) row(list, 0).findViewById(R.id.tvLogState)).getText().toString());
		assertEquals(MAC, ((TextView) row(list, 0).findViewById(R.id.tvLogName)).getText().toString());
		assertEquals("离线", ((TextView) row(list, 1).findViewById(R.id.tvLogState)).getText().toString());

		log.findViewById(R.id.tvClear).performClick();
		assertEquals(0, list.getCount());
		// the log reloads on the connection's events: one new entry, the cleared ones are gone
		cloud.setOnline(MAC, false);
		AppHost.waitFor(() -> state.getText().toString().equals("离线"));
		// The reconnect is the event that reloads the log; only the entry made after clearing
		// appears.
		cloud.dropConnections();
		AppHost.waitFor(() -> list.getCount() == 1);
	}

	// ---- helpers ----

	/** Logs in, lets the cloud connection come up, and opens the console from the device list's long press. */
	private ControlDeviceActivity openConsole(String mac) throws Exception {
		// Resets the simulated switch, so each test starts online, off and without a password.
		device = cloud.device(mac);
		device.online = true;
		device.on = false;
		device.pwd = null;
		// Registering before login lets it catch the broadcast sent while logging in.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connected = true;
			}
		}, new IntentFilter("SOCKET_ON_CONNECTED"));

		// Logs in as u6 with only this MAC saved, so the device is row 0.
		DeviceListActivity list = AppHost.openDeviceList("u6", mac);
		AppHost.waitFor(() -> connected);
		ListView devices = list.findViewById(R.id.lvDevice);
		longPress(devices, 0);
		// The second item of the long-press dialog starts the console.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		return start(list, ControlDeviceActivity.class);
	}

	private static <T extends Activity> T start(Activity from, Class<T> type) {
		// Takes the next intent the given screen started, checks its target class and builds that
		// screen through setup, which creates, starts and resumes it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static View row(ListView list, int position) {
		// populateItems lays out the rows, so getChildAt finds the one at the position.
		shadowOf(list).populateItems();
		return list.getChildAt(position);
	}

	private static void click(ListView list, int position) {
		// Uses the position as the id too; idle runs what the click posted to the main looper.
		list.performItemClick(row(list, position), position, position);
		idle();
	}

	private static void longPress(ListView list, int position) {
		// Calls the long-press listener directly; callers then confirm or pick from the dialog it
		// shows.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
	}

	private static void confirm() {
		// Presses the latest dialog's positive button and drains the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Fills the add window (the newest window) and confirms it. */
	private static void fillPopup(String name, String listen, String send) {
		// The newest window is last in the list, so the add window must be the latest opened.
		ArrayList<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		View popup = windows.get(windows.size() - 1);
		((EditText) popup.findViewById(R.id.tvName)).setText(name);
		// null leaves the listener field untouched.
		if (listen != null) {
			((EditText) popup.findViewById(R.id.tvListener)).setText(listen);
		}
		((EditText) popup.findViewById(R.id.tvSend)).setText(send);
		popup.findViewById(R.id.btnConfirm).performClick();
		idle();
	}

	private static Bundle heard(String text) {
		// Builds the bundle a recognizer hands to onResults, holding a single phrase.
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(text)));
		return results;
	}

	private static String info(ControlDeviceActivity console) {
		return ((TextView) console.findViewById(R.id.tvInfo)).getText().toString();
	}

	private static int count(String text, String part) {
		// Splits on part, which is taken as a regular expression; limit -1 keeps trailing empty
		// pieces, so a match at the end still counts. For example, "axbx" split on "x" gives three
		// pieces, so the count is 2.
		return text.split(part, -1).length - 1;
	}

	private boolean sentSince(int from, String macAndData) {
		// Works on a copy of the frames; from is capped at the list's size, so a start past the
		// end gives an empty range.
		List<String> frames = new ArrayList<String>(cloud.frames);
		for (String f : frames.subList(Math.min(from, frames.size()), frames.size())) {
			// Only frames starting with WAN count, and the data is compared lower-cased.
			if (f.startsWith(WAN) && f.contains(macAndData.toLowerCase())) {
				return true;
			}
		}
		return false;
	}

	private void saveCommand(String name, String data) {
		// Each helper opens its own DAO and closes it when done, so no handle stays open through
		// the test.
		CommandInfoDao dao = new CommandInfoDao(app);
		dao.insertSingleData(new CommandInfoCache(0, name, data));
		dao.closeDb();
	}

	private List<CommandInfoCache> savedCommands() {
		CommandInfoDao dao = new CommandInfoDao(app);
		List<CommandInfoCache> list = dao.queryAllCommand();
		dao.closeDb();
		return list;
	}

	private void saveListener(String name, String listen, String send) {
		CmdListenerInfoDao dao = new CmdListenerInfoDao(app);
		// Listeners saved here start in the LISTENER_STATE_OPEN state.
		dao.insertSingleData(new CmdListenerInfoCache(0, "LISTENER_STATE_OPEN", name, listen, send));
		dao.closeDb();
	}

	private List<CmdListenerInfoCache> savedListeners() {
		CmdListenerInfoDao dao = new CmdListenerInfoDao(app);
		List<CmdListenerInfoCache> list = dao.queryAllListener();
		dao.closeDb();
		return list;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so posted UI updates land before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
