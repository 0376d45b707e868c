package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baozi.Zxing.camera.CaptureActivity;
import com.example.standin.CloudStandIn;
import com.example.standin.SimSwitch;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.valnotix.smartswitch.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Colour screen, mode bind with the scanner, and the test screen. */
@RunWith(RobolectricTestRunner.class)
public class ColorAndBindTest {
	/**
	 * Saved device for the colour test; the same string is searched for in the cloud's frames,
	 * directly ahead of aa05.
	 */
	private static final String LAMP = "a1b2c3d4e5f6";

	@Before
	public void start() throws Exception {
		AppHost.start();
	}

	@Test
	public void wheelAndBrightnessSendTheColourOnlyWhileOnline() throws Exception {
		// Marking the lamp online before login lets the list show its switch icon, which the next
		// wait relies on.
		SimSwitch lamp = AppHost.cloud.device(LAMP);
		lamp.online = true;
		DeviceListActivity list = openList(LAMP);
		AppHost.waitFor(() -> row(list, 0).findViewById(R.id.imgSwitch).getVisibility() == View.VISIBLE);
		ListView lv = list.findViewById(R.id.lvDevice);
		// A long press on the first row opens a dialog whose first item starts the colour screen.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(list, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ColorChangeActivity color = Robolectric.buildActivity(ColorChangeActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		View wheel = color.findViewById(R.id.cpv);
		// c is the wheel's centre; r stays 4 pixels inside the edge, so touches at c ± r land on
		// the wheel's rim.
		float c = wheel.getWidth() / 2f, r = c - 4;

		touch(wheel, MotionEvent.ACTION_DOWN, c, c + r); // straight down: halfway from yellow to green
		// The readout changes on the press itself; the label text keeps its \r separators.
		assertEquals("当前色值：R:128，\rG:255，\rB:0", text(color, R.id.tvNowColor));
		touch(wheel, MotionEvent.ACTION_UP, c + r, c); // right edge: red
		// Releasing sends the colour, and the test waits until the simulated lamp holds it.
		AppHost.waitFor(() -> "ff000064".equals(lamp.color));
		View bar = color.findViewById(R.id.seekBar);
		// x sits a tenth of the way along the track inside the paddings, and the next assertion
		// shows that this reads as 10; 0a in the colour below is that 10 in hex.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.1f;
		touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
		touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
		assertEquals("10", text(color, R.id.tvNowValue));
		AppHost.waitFor(() -> "ff00000a".equals(lamp.color)); // the red kept, brightness 10

		// The offline state must reach the screen before the touch, hence the wait for the title
		// suffix.
		AppHost.cloud.setOnline(LAMP, false);
		AppHost.waitFor(() -> text(color, R.id.tvName).endsWith("(离线)"));
		// A release while offline is refused with a toast; the frame list below proves nothing was
		// queued and sent later.
		touch(wheel, MotionEvent.ACTION_UP, c, c + r);
		assertEquals("设备已离线", ShadowToast.getTextOfLatestToast());
		AppHost.cloud.setOnline(LAMP, true);
		AppHost.waitFor(() -> text(color, R.id.tvName).endsWith("(在线)"));
		touch(wheel, MotionEvent.ACTION_UP, c - r, c); // left edge: cyan
		AppHost.waitFor(() -> "00ffff0a".equals(lamp.color));
		// Collects the lamp's colour frames in send order, each cut from aa05 on and with its last
		// two characters dropped.
		List<String> sent = new ArrayList<String>();
		// Iterates a copy, so additions made during the loop do not disturb it.
		for (String f : new ArrayList<String>(AppHost.cloud.frames)) {
			if (f.contains(LAMP + "aa05")) {
				sent.add(f.substring(f.indexOf("aa05"), f.length() - 2));
			}
		}
		// nothing left while offline: the cloud got exactly the three frames sent online
		assertEquals(List.of("aa05ff0000640000000000bb", "aa05ff00000a0000000000bb", "aa0500ffff0a0000000000bb"), sent);
	}

	@Test
	public void scannedMacsAreBoundAndUnboundAtTheCloud() throws Exception {
		// Both MACs must be known to the cloud, otherwise bind and unbind end in control_error, as
		// the next test shows.
		AppHost.cloud.device("a1a2a3a4a5a6");
		AppHost.cloud.device("b1b2b3b4b5b6");
		ModeBindActivity bind = openModeBind();
		// The first code carries a MAC, a password and a name separated by &; only the MAC ends up
		// in the field, upper-cased.
		scan(bind, R.id.imgRightOne, "a1a2a3a4a5a6&888888&lamp");
		scan(bind, R.id.imgRightTwo, "b1b2b3b4b5b6");	// a plain MAC, with no password or name
		assertEquals("A1A2A3A4A5A6", text(bind, R.id.edMacOne));
		assertEquals("B1B2B3B4B5B6", text(bind, R.id.edMacTwo));

		// Remembering the request count lets the two new requests be found by index, bind first
		// and then unbind.
		int from = AppHost.cloud.requests.size();
		assertEquals(bind.getString(R.string.control_ok), toastAfterClick(bind, R.id.btnBindModel));
		assertEquals(bind.getString(R.string.control_ok), toastAfterClick(bind, R.id.btnUnBindModel));
		// Both calls name the pair the same way: the first field's MAC as serialMacA and the
		// second's as serialMacB.
		Map<String, String> pair = Map.of("serialMacA", "A1A2A3A4A5A6", "serialMacB", "B1B2B3B4B5B6");
		CloudStandIn.Request bound = AppHost.cloud.requests.get(from), unbound = AppHost.cloud.requests.get(from + 1);
		assertEquals(List.of("addDeviceRelationBind", pair, "unDeviceRelationBind", pair),
				List.of(bound.name, bound.params, unbound.name, unbound.params));
	}

	@Test
	public void bindRefusesMissingOrEqualMacsAndShowsTheCloudsRefusal() throws Exception {
		AppHost.cloud.device("c1c2c3c4c5c6");
		ModeBindActivity bind = openModeBind();
		// The count must stay unchanged through the refused clicks, proving that the checks run
		// before any cloud call.
		int asked = AppHost.cloud.requests.size();
		// With both fields empty, each button answers edit_devicemac; one filled field is still
		// not enough.
		assertEquals(bind.getString(R.string.edit_devicemac), toastAfterClick(bind, R.id.btnBindModel));
		type(bind, R.id.edMacOne, "C1C2C3C4C5C6");
		assertEquals(bind.getString(R.string.edit_devicemac), toastAfterClick(bind, R.id.btnUnBindModel));
		type(bind, R.id.edMacTwo, "C1C2C3C4C5C6");
		// Equal MACs are refused with two_bind_model by both buttons.
		assertEquals(bind.getString(R.string.two_bind_model), toastAfterClick(bind, R.id.btnBindModel));
		assertEquals(bind.getString(R.string.two_bind_model), toastAfterClick(bind, R.id.btnUnBindModel));
		assertEquals(asked, AppHost.cloud.requests.size());

		type(bind, R.id.edMacTwo, "D1D2D3D4D5D6"); // a device the cloud does not know
		// With a MAC the cloud does not know, the request goes out and the cloud's refusal arrives
		// as control_error.
		assertEquals(bind.getString(R.string.control_error), toastAfterClick(bind, R.id.btnBindModel));
		assertEquals(bind.getString(R.string.control_error), toastAfterClick(bind, R.id.btnUnBindModel));
	}

	@Test
	public void testScreenButtonsReachTheCloud() throws Exception {
		// Logs in first, so the buttons find an open cloud connection.
		openList();
		Application app = RuntimeEnvironment.getApplication();
		TestActivity test = Robolectric.buildActivity(TestActivity.class, new Intent(app, TestActivity.class)).setup().get();
		int[] buttons = { R.id.btnQuery, R.id.btnSub, R.id.btnQueryState, R.id.btnUbSub };
		String[] names = { "queryDervicesByUser", "subscription", "querydeviceState", "Unsubscription" };
		// Each button must produce the request named at the same index; before marks where its
		// request lands in the list.
		for (int i = 0; i < buttons.length; i++) {
			int before = AppHost.cloud.requests.size();
			test.findViewById(buttons[i]).performClick();
			AppHost.waitFor(() -> AppHost.cloud.requests.size() > before);
			CloudStandIn.Request asked = AppHost.cloud.requests.get(before);
			assertEquals(names[i], asked.name);
			// From the second button on, the request names a device: under deviceArray for the
			// state query and under deviceID otherwise.
			if (i > 0) {
				assertTrue(asked.toString(), asked.params.get(i == 2 ? "deviceArray" : "deviceID").contains("20f41b169b76"));
			}
		}
	}

	/** Logs in as a user would and returns the device list of the given saved devices. */
	static DeviceListActivity openList(String... macs) throws Exception {
		// Logs in as i7 with the given MACs saved, then waits until the app has broadcast that its
		// cloud socket connected.
		DeviceListActivity list = AppHost.openDeviceList("i7", macs);
		AppHost.waitFor(() -> !broadcasts("SOCKET_ON_CONNECTED").isEmpty());
		return list;
	}

	/**
	 * Returns every broadcast Robolectric recorded for the application with the given action, in
	 * the order sent.
	 */
	static List<Intent> broadcasts(String action) {
		List<Intent> found = new ArrayList<Intent>();
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found.add(i);
			}
		}
		return found;
	}

	/** A fresh view of the list's row, as the adapter binds it now. */
	static View row(DeviceListActivity list, int position) {
		// Passing null as convertView makes the adapter build a new row, so the result reflects
		// the adapter's current data.
		ListView lv = list.findViewById(R.id.lvDevice);
		return lv.getAdapter().getView(position, null, lv);
	}

	private static ModeBindActivity openModeBind() throws Exception {
		// Opens the list with no saved devices and taps tvModeBind; the started intent is replayed
		// to build the bind screen.
		DeviceListActivity list = openList();
		list.findViewById(R.id.tvModeBind).performClick();
		return Robolectric.buildActivity(ModeBindActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	/** Puts a QR code of the text before the camera, taps the scan icon and returns the scanner's result. */
	private static void scan(Activity bind, int icon, String code) throws Exception {
		// Encodes the text as a 120×120 QR matrix.
		BitMatrix m = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 120, 120);
		// Writes the frame into camera_frame.gray in the app's files directory: width, height,
		// then one byte per pixel row by row, 0 for a dark module and 255 for a light one.
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(bind.getFilesDir(), "camera_frame.gray")))) {
			out.writeInt(m.getWidth());
			out.writeInt(m.getHeight());
			for (int y = 0; y < m.getHeight(); y++) {
				for (int x = 0; x < m.getWidth(); x++) {
					out.write(m.get(x, y) ? 0 : 255);
				}
			}
		}
		// The icon must start CaptureActivity for a result; creating it lets it read the frame and
		// set its result, which is then handed back to the bind screen.
		bind.findViewById(icon).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(bind).getNextStartedActivityForResult();
		assertEquals(CaptureActivity.class.getName(), asked.intent.getComponent().getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, asked.intent).create().get();
		shadowOf(bind).receiveResult(asked.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
	}

	private static String toastAfterClick(Activity screen, int id) throws InterruptedException {
		// Counting toasts before the click lets a repeated message still be seen as new.
		int shown = ShadowToast.shownToastCount();
		screen.findViewById(id).performClick();
		AppHost.waitFor(() -> ShadowToast.shownToastCount() > shown);
		return ShadowToast.getTextOfLatestToast();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are the same instant; the last argument is the meta state.
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool after dispatch.
		e.recycle();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
