/*
 * Checks that the manifest's launcher is LoginActivity, and that pressing login with nothing
 * entered shows the login_zhangmi toast.
 */
package com.example.mytt;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.valnotix.smartswitch.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherOpensLoginWhichAsksForBothFields() throws Exception {
		AppHost.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
		// Built with the launcher's own intent, so the activity starts as it would from the home
		// screen.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
		login.findViewById(R.id.btnLogin).performClick();
		assertEquals(login.getString(R.string.login_zhangmi), ShadowToast.getTextOfLatestToast());
	}
}
