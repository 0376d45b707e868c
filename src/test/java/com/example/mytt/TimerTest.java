/*
 * Covers TimerListActivity, CreateTimerActivity and the repeat-day screens against the timer
 * halves that SimSwitch keeps in device.timers, keyed by index and guarded by the device's lock.
 * openList seeds those halves, reaches the timer list through SwitchTest.openSwitch, and waits for
 * the list query frame. Tests then tap rows, dialogs and pickers, and check the type-05 frames
 * with assertFrames and the stored halves with half. The default zone is set to Asia/Shanghai
 * before each test and restored after, because the list shows local times while the device holds
 * GMT.
 */
package com.example.mytt;

import static com.example.mytt.SwitchTest.NOISE;
import static com.example.mytt.SwitchTest.closed;
import static com.example.mytt.SwitchTest.offline;
import static com.example.mytt.SwitchTest.open;
import static com.example.mytt.SwitchTest.openSwitch;
import static com.example.mytt.SwitchTest.pickTime;
import static com.example.mytt.SwitchTest.sent;
import static com.example.mytt.SwitchTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.example.standin.SimSwitch;
import com.valnotix.smartswitch.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Timer list, creating a timer and its repeat days; the phone's zone is GMT+8 unless a test sets another. */
@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	/**
	 * JUnit makes a new instance per test, so this captures the zone before inShanghai changes it.
	 */
	private final TimeZone zone = TimeZone.getDefault();
	private SimSwitch device;

	@Before
	public void inShanghai() {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
	}

	@After
	public void back() {
		TimeZone.setDefault(zone);
	}

	@Test
	public void listShowsLocalTimesAndTogglesDeletesAndAdds() throws Exception {
		// Halves 0 and 1 form one timer, and half 4 is a second timer. Hour 0 with minute 30 and
		// hour 14 with minute 15 in GMT show as 08:30 and 22:15 in GMT+8.
		TimerListActivity screen = openList("a0b1c2d3e501", 0, 0xc0, 30, 0x3e, 1, 0xce, 15, 0x3e, 4, 0xc1, 0, 0x7f);
		ListView rows = screen.findViewById(R.id.lvTimer);
		AppHost.waitFor(() -> rows.getAdapter().getCount() == 2);
		AppHost.cloud.pushData("a0b1c2d3e501", NOISE);
		assertEquals("开启：08:30 关闭：22:15 工作日", shown(rows, 0));
		screen.findViewById(R.id.tvAddTimer).performClick();
		// 2 is the lowest even index with no half seeded; 0, 1 and 4 are taken.
		assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("fromIndex", -1));

		int from = AppHost.cloud.frames.size();
		row(rows, 0).findViewById(R.id.imgSwitch).performClick();
		// The toggle clears the top bit of both halves' first byte, 0xc0 to 0x40 and 0xce to 0x4e,
		// and sends one frame per half.
		AppHost.waitFor(() -> half(1)[0] == 0x4e && half(0)[0] == 0x40);
		assertFrames(from, "aa01000101ffffffffffff010f00001e3e64", "aa05df89a0b3a9e71284f3fb54b1fb3e85b2");
		assertEquals(R.drawable.slip_off, shadowOf(((ImageView) row(rows, 0).findViewById(R.id.imgSwitch)).getDrawable()).getCreatedFromResId());

		from = AppHost.cloud.frames.size();
		// Row 1 is the timer at index 4; the confirm must remove that half and send two frames.
		rows.getOnItemLongClickListener().onItemLongClick(rows, row(rows, 1), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> half(4) == null);
		assertFrames(from, "aa01000101ffffffffffff01ff040100ff64", "aa01000100ffffffffffff01ff050064ff64");
		assertEquals(1, rows.getAdapter().getCount());

		synchronized (device) {	// the stand-in answers on its own thread
			// Thirty halves at even indices 0 to 58; the put at 0 overwrites the toggled half.
			// After the refresh there are 30 rows, and at this count the add button refuses with a
			// toast.
			for (int i = 0; i < 60; i += 2) {
				device.timers.put(i, new byte[] { (byte) 0xc0, 10, 0x7f });
			}
		}
		screen.findViewById(R.id.tvTitleName).performClick();
		AppHost.waitFor(() -> rows.getAdapter().getCount() == 30);
		screen.findViewById(R.id.tvAddTimer).performClick();
		assertEquals(screen.getString(R.string.dingshi_shuman), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// offline, a refresh is not sent and the list stays
		offline("a0b1c2d3e501");
		screen.findViewById(R.id.tvTitleName).performClick();
		assertEquals(screen.getString(R.string.switch_yilixian), ShadowToast.getTextOfLatestToast());
		assertEquals(30, rows.getAdapter().getCount());
	}

	@Test
	public void savingSendsGmtHalvesOnTheDayTheyCanRunAndTheListAddsOrReplacesIt() throws Exception {
		// in a zone whose date differs from GMT+8's today
		TimeZone.setDefault(TimeZone.getTimeZone(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 20 ? "GMT-12:00" : "GMT+14:00"));
		TimerListActivity list = openList("a0b1c2d3e502");
		list.findViewById(R.id.tvAddTimer).performClick();
		CreateTimerActivity screen = open(list, CreateTimerActivity.class);
		AppHost.cloud.pushData("a0b1c2d3e502", NOISE);
		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.btnConfirm).performClick();
		// Confirming with no time picked only shows this toast.
		assertEquals(screen.getString(R.string.createtime_shedongzuo), ShadowToast.getTextOfLatestToast());

		// start in 2 hours, stop at 2 hours ago: the stop runs the day after the start
		Calendar start = Calendar.getInstance(), stop = Calendar.getInstance();
		start.add(Calendar.HOUR_OF_DAY, 2);
		stop.add(Calendar.HOUR_OF_DAY, 22);
		screen.findViewById(R.id.rl2).performClick();
		pickTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
		screen.findViewById(R.id.rl3).performClick();
		pickTime(stop.get(Calendar.HOUR_OF_DAY), stop.get(Calendar.MINUTE));
		screen.findViewById(R.id.btnConfirm).performClick();
		closed(screen);
		assertEquals(screen.getString(R.string.control_ok), ShadowToast.getTextOfLatestToast());
		// The start half is sent with 00 and the stop half with 01, each followed by its GMT time
		// and local-day bit from gmtDay.
		assertFrames(from, "aa01000101ffffffffffff01f000" + gmtDay(start), "aa01000100ffffffffffff01f001" + gmtDay(stop));
		ListView rows = list.findViewById(R.id.lvTimer);
		AppHost.waitFor(() -> rows.getAdapter().getCount() == 1);

		// edit it: the stop time cleared, that half goes unset; the row is replaced
		shadowOf(rows).performItemClick(0);
		CreateTimerActivity edit = open(list, CreateTimerActivity.class);
		assertEquals(text(screen, R.id.tvStart), text(edit, R.id.tvStart));
		edit.findViewById(R.id.tvDeleteStop).performClick();
		assertEquals(View.GONE, edit.findViewById(R.id.tvDeleteStop).getVisibility());
		edit.findViewById(R.id.btnConfirm).performClick();
		closed(edit);
		// Clearing the stop time stores 0x64 as half 1's second byte.
		assertEquals(0x64, half(1)[1]);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("开启：" + text(screen, R.id.tvStart) + " 仅一次", shown(rows, 0));
		list.findViewById(R.id.tvTitleName).performClick();	// read back from the device, it is still once
		AppHost.waitFor(() -> rows.getAdapter().getCount() == 1);
		assertEquals("开启：" + text(screen, R.id.tvStart) + " 仅一次", shown(rows, 0));
	}

	@Test
	public void repeatDaysComeBackAndWeekSelectKeepsOrTogglesTheDayARowShows() throws Exception {
		TimerListActivity list = openList("a0b1c2d3e503");
		list.findViewById(R.id.tvAddTimer).performClick();
		CreateTimerActivity screen = open(list, CreateTimerActivity.class);
		// A new timer opens the repeat screen with no day set.
		RepateSelectActivity repeat = repeat(screen, "0000000");
		repeat.findViewById(R.id.ll3).performClick();
		back(screen, repeat, R.id.tvBack);
		assertEquals(screen.getString(R.string.zhouqi_5), text(screen, R.id.tvRepate));

		// weekdays, Monday off and Saturday on, left by the back key
		repeat = repeat(screen, "0111110");
		WeekSelectActivity week = week(repeat, "0111110", R.id.ll1, R.id.ll6);
		// Opened with 0111110, tapping ll1 and ll6 returns 1111100.
		assertEquals("1111100", back(repeat, week, KeyEvent.KEYCODE_BACK));
		back(screen, repeat, R.id.tvBack);
		assertEquals("周二，周三，周四，周五，周六", text(screen, R.id.tvRepate));

		// opened with that: left unchanged either way it is kept; Tuesday off, Sunday on
		repeat = repeat(screen, "1111100");
		assertEquals("1111100", back(repeat, week(repeat, "1111100"), R.id.tvBack));
		assertEquals("1111100", back(repeat, week(repeat, "1111100"), KeyEvent.KEYCODE_BACK));
		assertEquals("1111001", back(repeat, week(repeat, "1111100", R.id.ll2, R.id.ll7), R.id.tvBack));
		back(screen, repeat, R.id.tvBack);
		assertEquals("周日，周三，周四，周五，周六", text(screen, R.id.tvRepate));

		int from = AppHost.cloud.frames.size();
		screen.findViewById(R.id.rl2).performClick();
		pickTime(8, 0);
		screen.findViewById(R.id.btnConfirm).performClick();
		closed(screen);
		// The mask 1111001 read as binary is 0x79, the days byte sent just before 64; its lowest
		// bit is Sunday, matching the days shown.
		assertTrue(sent(from).get(0).startsWith("aa01000101ffffffffffff01ff0000007964"));
	}

	/** Seeds the device with timer halves (index, flags|hour, minute, days ...) and opens its timer list. */
	private TimerListActivity openList(String mac, int... halves) throws Exception {
		ControlSwitchActivity control = openSwitch(mac);
		device = AppHost.cloud.device(mac);
		// Clears halves left by earlier tests on this device before seeding.
		device.timers.clear();
		for (int i = 0; i < halves.length; i += 4) {
			device.timers.put(halves[i], new byte[] { (byte) halves[i + 1], (byte) halves[i + 2], (byte) halves[i + 3] });
		}
		int from = AppHost.cloud.frames.size();
		control.findViewById(R.id.llTimer).performClick();
		TimerListActivity list = open(control, TimerListActivity.class);
		// The list counts as open once its query frame has been sent.
		AppHost.waitFor(() -> sent(from).contains("aa01000200ffffffffffff01ffffffffff6407bb"));
		return list;
	}

	private byte[] half(int index) {
		// Locked because the device thread writes the halves.
		synchronized (device) {
			return device.timers.get(index);
		}
	}

	private static RepateSelectActivity repeat(CreateTimerActivity screen, String mask) throws Exception {
		screen.findViewById(R.id.rl1).performClick();
		// peek leaves the intent in place, so open() can still take it.
		assertEquals(mask, shadowOf(screen).peekNextStartedActivity().getStringExtra("str2Binary"));
		return open(screen, RepateSelectActivity.class);
	}

	private static WeekSelectActivity week(RepateSelectActivity repeat, String mask, int... taps) {
		repeat.findViewById(R.id.ll5).performClick();
		Intent intent = shadowOf(repeat).getNextStartedActivity();
		assertEquals(mask, intent.getStringExtra("str2Binary"));
		// Built directly rather than through open, so no controller is stored and closed() is not
		// used for it.
		WeekSelectActivity week = Robolectric.buildActivity(WeekSelectActivity.class, intent).setup().get();
		for (int row : taps) {
			week.findViewById(row).performClick();
		}
		return week;
	}

	/** Leaves child by tvBack or the back key and hands its result to the screen that opened it. */
	private static String back(android.app.Activity to, android.app.Activity child, int way) {
		if (way == KeyEvent.KEYCODE_BACK) {
			child.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, way));
		} else {
			child.findViewById(way).performClick();
		}
		assertTrue(child.isFinishing());
		Intent result = shadowOf(child).getResultIntent();
		// Hands the child's result code and intent to the parent's result handling, which
		// Robolectric does not do on its own.
		shadowOf(to).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), result);
		return result.getStringExtra("result");
	}

	private static void assertFrames(int from, String... starts) {
		List<String> frames = sent(from);
		// The count must match exactly, and the failure message lists the frames that were sent.
		assertEquals(frames.toString(), starts.length, frames.size());
		for (int i = 0; i < starts.length; i++) {
			assertTrue(frames.get(i), frames.get(i).startsWith(starts[i]));
		}
	}

	private static View row(ListView rows, int position) {
		// populateItems lays out the adapter's rows, so getChildAt finds them.
		shadowOf(rows).populateItems();
		return rows.getChildAt(position);
	}

	/** What a row shows: its texts that are not gone. */
	private static String shown(ListView rows, int position) {
		String shown = "";
		for (int id : new int[] { R.id.tvOpenTime, R.id.tvCloseTime, R.id.tvAction }) {
			TextView v = row(rows, position).findViewById(id);
			shown += v.getVisibility() == View.GONE ? "" : " " + v.getText();
		}
		return shown.trim();
	}

	/** GMT hour and minute, then the bit of the local weekday (Sunday lowest), as the device keeps them. */
	private static String gmtDay(Calendar local) {
		Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		gmt.setTimeInMillis(local.getTimeInMillis());
		// The hour and minute are GMT, but the day bit comes from the local weekday; for example,
		// a local Saturday gives DAY_OF_WEEK 7, so the bit is 1 << 6, or 0x40.
		return String.format("%02x%02x%02x64", gmt.get(Calendar.HOUR_OF_DAY), gmt.get(Calendar.MINUTE),
				1 << (local.get(Calendar.DAY_OF_WEEK) - 1));
	}
}
