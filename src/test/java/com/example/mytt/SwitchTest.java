/*
 * Opens ControlSwitchActivity and DeferActionActivity through the real device list against
 * AppHost.cloud, then taps their controls. It checks both the frames the cloud receives and what
 * the screens show once replies arrive. sent() returns the data of the type-05 frames recorded
 * after a saved index, so each test notes AppHost.cloud.frames.size() just before the action it
 * checks. open() keeps the ActivityController of each screen it builds in a static map, and
 * closed() takes it out again, so every screen opened with open must be ended with closed. Waits
 * go through AppHost.waitFor, and the main looper is idled by hand where posted work must run.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.example.mytt.data.DeviceInfoCache;
import com.valnotix.smartswitch.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Switching (ControlSwitchActivity) and the countdown (DeferActionActivity); the helpers serve TimerTest too. */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {
	@Test
	public void tapSwitchesAndTheReplySetsImageBackgroundAndText() throws Exception {
		// Each test uses its own MAC, so device state left by one test cannot leak into another.
		ControlSwitchActivity screen = openSwitch("a0b1c2d3e401");
		// Noise arrives first, so the screen must skip it and still act on the real reply that
		// follows.
		AppHost.cloud.pushData("a0b1c2d3e401", NOISE);
		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.llSwitch).performClick();
		AppHost.waitFor(() -> shows(screen, R.string.switch_yikai, R.drawable.shut_on_bill, R.drawable.plug_background_on_xx));
		assertEquals("aa01000101ffffffffffffffffffffffff6405bb", sent(from).get(0));
		assertTrue(AppHost.cloud.device("a0b1c2d3e401").on);
		// The logo image toggles the switch just as the llSwitch row does.
		screen.findViewById(R.id.imgSwitchLogo).performClick();
		AppHost.waitFor(() -> shows(screen, R.string.switch_yiguan, R.drawable.shut_off_bill, R.drawable.plug_background_off_xx));
		assertEquals("aa01000100ffffffffffffffffffffffff6404bb", sent(from).get(1));
		assertFalse(AppHost.cloud.device("a0b1c2d3e401").on);
	}

	@Test
	public void offlineShowsLeftAndSendsNothingAndATimerReplyIsNoSwitchState() throws Exception {
		ControlSwitchActivity screen = openSwitch("a0b1c2d3e402");
		// This reply starts like an on reply but is the timer kind the test name refers to, so the
		// screen must keep showing off.
		AppHost.cloud.pushData("a0b1c2d3e402", "ccaeccd99603adc30897d3a9b812b79bdc266245");
		offline("a0b1c2d3e402");
		assertTrue(shows(screen, R.string.switch_yiguan, R.drawable.shut_off_bill, R.drawable.plug_background_off_xx));
		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.llSwitch).performClick();
		assertEquals(screen.getString(R.string.switch_yilixian), ShadowToast.getTextOfLatestToast());
		// Gives any wrongly sent frame time to reach the cloud before the check that nothing was
		// sent.
		Thread.sleep(300);
		assertTrue(sent(from).isEmpty());
	}

	@Test
	public void countdownPresetsStartItTheAnswerSetsDialTextAndButtonsThenStopAndClear() throws Exception {
		ControlSwitchActivity control = openSwitch("a0b1c2d3e601");	// off: a countdown switches it on
		DeferActionActivity screen = openCountdown(control);
		AppHost.cloud.pushData("a0b1c2d3e601", NOISE);
		assertEquals(View.GONE, screen.findViewById(R.id.tvClear).getVisibility());
		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.tvAction).performClick();	// nothing picked: nothing sent
		// Each preset sets the dial text; rl2 is tapped last, so 3 minutes is the value that gets
		// started.
		assertEquals("1分钟后开启", dial(screen, R.id.rl1));
		assertEquals("5分钟后开启", dial(screen, R.id.rl3));
		assertEquals("3分钟后开启", dial(screen, R.id.rl2));
		assertTrue(sent(from).isEmpty());
		screen.findViewById(R.id.tvAction).performClick();
		AppHost.waitFor(() -> screen.getString(R.string.daojishi_tingzhi).equals(text(screen, R.id.tvAction)));
		// The time appears as hours then minutes in hex: 3 minutes gives 00 03, and the next
		// test's 1 h 55 min gives 01 37.
		assertTrue(sent(from).get(0).startsWith("aa01000101ffffffffffff02f00000030064"));
		screen.findViewById(R.id.img_top_left).performClick();
		closed(screen);

		// opened again: the running countdown sets dial, text and buttons, and they stay
		DeferActionActivity again = openCountdown(control);
		assertEquals("3分钟后开启", dial(again, 0));
		assertEquals(again.getString(R.string.daojishi_tingzhi), text(again, R.id.tvAction));
		assertEquals(View.VISIBLE, again.findViewById(R.id.tvClear).getVisibility());
		from = AppHost.cloud.frames.size();
		again.findViewById(R.id.tvAction).performClick();
		AppHost.waitFor(() -> again.getString(R.string.daojishi_qidong).equals(text(again, R.id.tvAction)));
		// Stopping sends the same 3-minute frame with f0 replaced by 00. tvClear stays visible
		// until the clear itself is sent.
		assertTrue(sent(from).get(0).startsWith("aa01000101ffffffffffff02000000030064"));
		assertEquals(View.VISIBLE, again.findViewById(R.id.tvClear).getVisibility());
		from = AppHost.cloud.frames.size();
		again.findViewById(R.id.tvClear).performClick();
		AppHost.waitFor(() -> again.findViewById(R.id.tvClear).getVisibility() == View.GONE);
		assertEquals("aa01000100ffffffffffff02f0001f0000641bbb", sent(from).get(0));
	}

	@Test
	public void countdownFromAPickedTimeKeepsItsHours() throws Exception {
		DeferActionActivity screen = openCountdown(openSwitch("a0b1c2d3e602"));
		screen.findViewById(R.id.rl4).performClick();
		pickTime(1, 55);
		assertEquals("1小时55分钟后开启", dial(screen, 0));
		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.tvAction).performClick();
		AppHost.waitFor(() -> screen.getString(R.string.daojishi_tingzhi).equals(text(screen, R.id.tvAction)));
		assertTrue(sent(from).get(0).startsWith("aa01000101ffffffffffff02f00001370064"));
		screen.findViewById(R.id.rl4).performClick();
		pickTime(0, 2);
		assertEquals("2分钟后开启", dial(screen, 0));
		// Picking a new time while the countdown runs puts the button back to its start text.
		assertEquals(screen.getString(R.string.daojishi_qidong), text(screen, R.id.tvAction));
		// a touch on the dial, half way between its bottom and its left: 45 of 360 degrees, 7 minutes
		View face = screen.findViewById(R.id.progress2);
		// r is a quarter of the height, so the point lies inside the face, r left of its centre
		// and r below it.
		float r = face.getHeight() / 4f;
		face.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, face.getWidth() / 2f - r, face.getHeight() / 2f + r, 0));
		assertEquals("7分钟后开启", dial(screen, 0));
		screen.findViewById(R.id.rl4).performClick();
		pickTime(1, 30);
		assertEquals("5分钟后开启", dial(screen, R.id.rl3));	// a preset is minutes alone
	}

	/** A stray byte, a full-length reply that doesn't end in DD, and the head of a frame of another type. */
	static final String NOISE = "ab" + "cc01000101ffffffffffffffffffffffff640500" + "cc010003";

	/** The cloud reports the device offline, and the open screens have taken the report. */
	static void offline(String mac) throws InterruptedException {
		AppHost.cloud.setOnline(mac, false);
		AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "DEVICE_STATUS".equals(i.getAction()) && i.getIntExtra("DEVICE_STATUS", 0) == 2));
		Thread.sleep(200);	// the receivers' run is posted just after the broadcast is recorded
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in, opens the device list with this online device saved on the phone, and taps its row. */
	static ControlSwitchActivity openSwitch(String mac) throws Exception {
		// Each test's entry point: starts AppHost afresh and marks the device online before the
		// list asks about it.
		AppHost.start();
		AppHost.cloud.setOnline(mac, true);
		int from = AppHost.cloud.frames.size();
		DeviceListActivity list = AppHost.openDeviceList("user5", mac);
		ListView rows = list.findViewById(R.id.lvDevice);
		// online, and the cloud connection has sent its login frame
		AppHost.waitFor(() -> ((DeviceInfoCache) rows.getAdapter().getItem(0)).getOnLine() == 1
				&& new ArrayList<String>(AppHost.cloud.frames).subList(from, AppHost.cloud.frames.size()).stream()
						.anyMatch(f -> f.startsWith("76616c6e6f74697801")));
		// The saved device is the list's only row.
		shadowOf(rows).performItemClick(0);
		return open(list, ControlSwitchActivity.class);
	}

	/** Opens the countdown and lets the device's answer to its query arrive, and the 500 ms after it pass. */
	private static DeferActionActivity openCountdown(ControlSwitchActivity control) throws Exception {
		int from = AppHost.cloud.frames.size();
		long answers = answers();
		control.findViewById(R.id.llDefer).performClick();
		DeferActionActivity screen = open(control, DeferActionActivity.class);
		AppHost.waitFor(() -> answers() > answers);
		// Opening the countdown must send the countdown query frame.
		assertTrue(sent(from).contains("aa01000200ffffffffffff02ffffffffff6408bb"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		return screen;
	}

	/** Taps a preset (0: none), lets the display draw the dial, and reads the text that gives. */
	static String dial(DeferActionActivity screen, int preset) {
		// 0 means no tap; resource ids are never 0.
		if (preset != 0) {
			screen.findViewById(preset).performClick();
		}
		View v = screen.getWindow().getDecorView();
		v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
		return text(screen, R.id.tvNowState);
	}

	/** How many countdown lists (CC0100 02 .. 02) the device has sent the screens. */
	private static long answers() {
		// String.valueOf turns a missing result_data into "null", which does not match, instead of
		// failing on null.
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> String.valueOf(i.getStringExtra("result_data")).matches("(?i)cc010002..02.*")).count();
	}

	/**
	 * Keyed by activity, so closed() can find the controller that built it.
	 */
	private static final Map<Activity, ActivityController<?>> screens = new HashMap<Activity, ActivityController<?>>();

	/** Builds the screen that from started last. */
	static <T extends Activity> T open(Activity from, Class<T> type) throws Exception {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda store the intent it polls for.
		AppHost.waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), next[0].getComponent().getClassName());
		// setup runs the create, start and resume steps, as a real launch would.
		ActivityController<T> screen = Robolectric.buildActivity(type, next[0]).setup();
		screens.put(screen.get(), screen);
		return screen.get();
	}

	/** Waits until the screen finishes, and ends it as the system does. */
	static void closed(Activity screen) throws Exception {
		AppHost.waitFor(screen::isFinishing);
		// remove gives back the controller stored by open; a screen not opened through open has
		// none, and this line fails.
		screens.remove(screen).pause().stop().destroy();
	}

	/** The data of the type-05 frames the cloud stand-in got since index from. */
	static List<String> sent(int from) {
		// Copies first because other threads may append frames, and a subList of the live list
		// would then fail.
		List<String> all = new ArrayList<String>(AppHost.cloud.frames), out = new ArrayList<String>();
		for (String f : all.subList(from, all.size())) {
			if (f.startsWith("76616c6e6f74697805")) {
				// Keeps only the hex between the first 38 characters and the last 2; assertions
				// compare from the aa... data onward.
				out.add(f.substring(38, f.length() - 2));
			}
		}
		return out;
	}

	/** Sets the last DatePickDialog's picker and taps its confirm. */
	static void pickTime(int hour, int minute) {
		// Assumes the dialog's content has a box holding the TimePicker at child 0 and the confirm
		// view at child 1.
		ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		((TimePicker) box.getChildAt(0)).setHour(hour);
		((TimePicker) box.getChildAt(0)).setMinute(minute);
		box.getChildAt(1).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity a, int text, int image, int background) {
		// The text, the logo's drawable resource and the background's resource must all match
		// before this returns true.
		return text(a, R.id.tvNowState).equals(a.getString(text))
				&& shadowOf(((ImageView) a.findViewById(R.id.imgSwitchLogo)).getDrawable()).getCreatedFromResId() == image
				&& shadowOf(a.findViewById(R.id.llParent).getBackground()).getCreatedFromResId() == background;
	}
}
