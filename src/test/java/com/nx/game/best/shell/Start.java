/*
 * Launches the app as the system does: it resolves the activity registered for the MAIN action
 * with the LAUNCHER category in the app's own package, then builds that class through Robolectric
 * with the same intent. SplashActivityTest calls launch for every test, so the launcher entry, not
 * a hard-coded class, decides which activity the tests drive. The start test prints the splash
 * warning and the consent dialog's texts.
 */
package com.nx.game.best.shell;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The start: launches the app from the manifest's launcher entry, as Android does, and prints the first screen. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Asks the package manager which activity answers the launcher intent; if none were
        // declared, resolveActivity would return null and this line would fail.
        String name = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        intent.setClassName(context, name);
        // setup runs create, start, resume and visibility, so the splash's launch work has begun
        // when the controller comes back.
        return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
    }

    @Test
    public void start() throws Exception {
        Activity splash = launch().get();
        System.out.println(((TextView) splash.findViewById(R.id.warning)).getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The description and both dialog buttons, printed in screen order.
        for (int id : new int[] {R.id.description, R.id.not_used_btn, R.id.agree_btn}) {
            System.out.println(((TextView) dialog.findViewById(id)).getText());
        }
    }
}
