/*
 * Checks that the app's launcher entry opens the login screen. The launch intent must name
 * LogoActivity, and the activity set up from that intent must have the account field, the password
 * field and the enter button. No server or login is involved.
 */
package com.dalradex.fork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(LogoActivity.class.getName(), launch.getComponent().getClassName());

        // The class is loaded from the intent's component name, so the activity built is the one
        // the launcher entry resolves to.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertTrue(activity.findViewById(R.id.et_user) instanceof EditText);
        assertTrue(activity.findViewById(R.id.et_mima) instanceof EditText);
        assertTrue(activity.findViewById(R.id.btn_enter) instanceof Button);
    }
}
