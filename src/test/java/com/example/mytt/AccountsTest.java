/*
 * Robolectric tests of the login and registration screens against AppHost.cloud. Each test
 * restarts the host and makes a new user name, so accounts from earlier tests never clash. Helpers
 * type into fields, click, and run the main looper until a toast or screen change answers. The
 * tests cover registration's three refusals and its success, the cloud's login error, keeping the
 * password only when the box is ticked, and the show-password toggle.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnotix.smartswitch.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Register and log in from the login screen against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	/**
	 * This counter is static so it keeps counting across the per-test instances; with the nanoTime
	 * suffix it gives names such as "acc3" followed by up to five digits.
	 */
	private static int users;
	private String user;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		user = "acc" + (++users) + System.nanoTime() % 100000;
	}

	private static LoginActivity login() {
		LoginActivity a = Robolectric.buildActivity(LoginActivity.class, new Intent()).setup().get();
		// idle runs only tasks that are already due; delayed ones, such as the 500 ms automatic
		// login checked below, wait until the clock is moved on.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Clicks and waits for the toast that answers it. */
	private static String toastAfterClick(Activity a, int id) throws InterruptedException {
		// Clearing first means a toast from an earlier click can't satisfy the wait, so the text
		// returned answers this click.
		ShadowToast.reset();
		a.findViewById(id).performClick();
		AppHost.waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static int logins() {
		// Counts the "userlogin" requests the cloud has received; the tests compare counts to show
		// that no automatic login happened within a time window.
		return (int) AppHost.cloud.requests.stream().filter(r -> r.name.equals("userlogin")).count();
	}

	@Test
	public void registerGivesFourOutcomesAndFillsTheLoginScreen() throws Exception {
		LoginActivity login = login();
		login.findViewById(R.id.tvRegistUser).performClick();
		// Registration is started for a result, so its answer can be fed back to the login screen
		// with receiveResult below.
		ShadowActivity.IntentForResult forResult = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), forResult.intent.getComponent().getClassName());
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, forResult.intent).setup().get();

		type(reg, R.id.edUser, user);
		type(reg, R.id.edPwd, "pw1");
		// The order matters: the repeat field is still empty on the first click, then different,
		// then equal, so each click reaches a different check.
		assertEquals(reg.getString(R.string.login_zhangmi), toastAfterClick(reg, R.id.btnRegister));
		type(reg, R.id.edRePwd, "pw2");
		assertEquals(reg.getString(R.string.register_ercimi), toastAfterClick(reg, R.id.btnRegister));
		type(reg, R.id.edRePwd, "pw1");
		assertEquals(reg.getString(R.string.register_zhucecheng), toastAfterClick(reg, R.id.btnRegister));
		assertTrue(reg.isFinishing());
		ShadowActivity shadowReg = shadowOf(reg);
		// Robolectric doesn't deliver the result by itself; passing on the finished screen's
		// result code and intent is what makes login fill in the name and password.
		shadowOf(login).receiveResult(forResult.intent, shadowReg.getResultCode(), shadowReg.getResultIntent());
		assertEquals(user, text(login, R.id.edUser));
		assertEquals("pw1", text(login, R.id.edPwd));

		// A second registration screen from the same intent tries a name the cloud already holds;
		// its toast adds the cloud's message, and the screen stays open.
		RegisterActivity again = Robolectric.buildActivity(RegisterActivity.class, forResult.intent).setup().get();
		type(again, R.id.edUser, user);
		type(again, R.id.edPwd, "other");
		type(again, R.id.edRePwd, "other");
		assertEquals(again.getString(R.string.register_zhuceshibai) + "user already exists",
				toastAfterClick(again, R.id.btnRegister));
		assertFalse(again.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheCloudsMessageAndTheRightOneOpensTheDeviceList() throws Exception {
		AppHost.cloud.addUser(user, "secret");
		LoginActivity login = login();
		type(login, R.id.edUser, user);
		type(login, R.id.edPwd, "guess");
		assertEquals("wrong password", toastAfterClick(login, R.id.btnLogin));
		// A refused login starts no other screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		type(login, R.id.edPwd, "secret");
		login.findViewById(R.id.btnLogin).performClick();
		AppHost.waitFor(() -> login.isFinishing());
		assertEquals(DeviceListActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void passwordIsKeptOnlyWhenTickedAndThenTheNextStartLogsInAfter500ms() throws Exception {
		AppHost.cloud.addUser(user, "secret");
		LoginActivity first = login();
		type(first, R.id.edUser, user);
		type(first, R.id.edPwd, "secret");
		first.findViewById(R.id.btnLogin).performClick();
		AppHost.waitFor(() -> first.isFinishing());

		// not ticked: the user is kept, the password is not, and nothing logs in by itself
		LoginActivity second = login();
		assertEquals(user, text(second, R.id.edUser));
		assertEquals("", text(second, R.id.edPwd));
		assertFalse(((CheckBox) second.findViewById(R.id.cbLight)).isChecked());
		int before = logins();
		// A full second of looper time with no new userlogin shows that the unticked state
		// schedules no automatic login.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before, logins());

		type(second, R.id.edPwd, "secret");
		((CheckBox) second.findViewById(R.id.cbLight)).setChecked(true);
		second.findViewById(R.id.btnLogin).performClick();
		AppHost.waitFor(() -> second.isFinishing());

		LoginActivity third = login();
		assertEquals("secret", text(third, R.id.edPwd));
		assertTrue(((CheckBox) third.findViewById(R.id.cbLight)).isChecked());
		int ticked = logins();
		// After 450 ms no login has been sent; the next 50 ms reaches the 500 ms mark, where
		// exactly one login goes out and the device list opens.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
		assertEquals(ticked, logins());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		AppHost.waitFor(() -> third.isFinishing());
		assertEquals(ticked + 1, logins());
		assertEquals(DeviceListActivity.class.getName(), shadowOf(third).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void imgPwdStateShowsAndHidesThePassword() throws Exception {
		LoginActivity login = login();
		EditText pwd = (EditText) login.findViewById(R.id.edPwd);
		ImageView img = (ImageView) login.findViewById(R.id.imgPwdState);
		// The password starts masked; each click flips the transformation and swaps the icon,
		// showing img_pwd_show while the text is visible and img_pwd_hide while it is masked.
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		img.performClick();
		assertFalse(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.img_pwd_show, shadowOf(img.getDrawable()).getCreatedFromResId());
		img.performClick();
		assertTrue(pwd.getTransformationMethod() instanceof PasswordTransformationMethod);
		assertEquals(R.drawable.img_pwd_hide, shadowOf(img.getDrawable()).getCreatedFromResId());
	}
}
