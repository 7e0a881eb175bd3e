/*
 * Drives the launcher activity through Robolectric and checks the consent dialog, its links, the
 * stored "cf" flags, the network error and the age check, taking whichever branch
 * BuildConfig.ISYSDK selects. Each test prepares the "cf" preferences first, because the splash's
 * path depends on the "agree" and "anti_18" flags it finds at launch. Timing checks read the main
 * looper's uptime before acting and then idle to just before and exactly at the expected delay.
 * Started activities are read from the application shadow, where peeking keeps them and draining
 * removes them.
 */
package com.nx.game.best.shell;

import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The splash and the age check, through SplashActivity as the manifest starts it, in whichever flavour was built. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The same private "cf" file AntiActivity writes, so tests can seed flags before launch and
     * read what the splash or the check stored.
     */
    private SharedPreferences cf() {
        return app.getSharedPreferences("cf", Context.MODE_PRIVATE);
    }

    /** Runs what the main looper holds up to the given uptime (the clock moves during a launch too). */
    private static void idleUntil(long uptime) {
        // Idles only by the gap left, so a launch that already moved the clock is not counted
        // twice: with the clock at agreed + 2999, a target of agreed + 3000 idles 1 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    /** The activity started last, or null when none was. */
    private Intent lastStarted() {
        // Peeking leaves the intent queued, so later checks and gameStarts still see it.
        return shadowOf(app).peekNextStartedActivity();
    }

    /** How many times the game's screen was started; takes the started activities off the list. */
    private int gameStarts() {
        int starts = 0;
        // Drains the whole started list and counts only MainActivity entries, so a second game
        // start made later, for example by a delayed callback, shows up as 2.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            starts += MainActivity.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        return starts;
    }

    /**
     * Game started means the newest started intent names MainActivity and the splash has finished.
     */
    private void assertGameStarted(Activity splash) {
        assertEquals(MainActivity.class.getName(), lastStarted().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void firstLaunchShowsConsentThatOnlyItsButtonsClose() throws Exception {
        Start.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Back is sent to the dialog itself; it must stay showing, and touching outside must not
        // cancel it either.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
    }

    @Test
    public void declineClosesTheSplashAndStoresNothing() throws Exception {
        Activity splash = Start.launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.not_used_btn).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(splash.isFinishing());
        // Declining must leave the preferences file empty, so the next launch shows consent again.
        assertTrue(cf().getAll().isEmpty());
        assertNull(lastStarted());
    }

    @Test
    public void eachLinkOpensItsOwnAddress() throws Exception {
        Start.launch();
        TextView description = ShadowDialog.getLatestDialog().findViewById(R.id.description);
        Spanned text = (Spanned) description.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The two link titles as they appear in the text, each mapped to the string resource
        // holding the address it should open.
        Map<String, Integer> addresses = Map.of("《用户协议》", R.string.tos, "《隐私政策》", R.string.pp);
        for (ClickableSpan link : links) {
            String title = text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString();
            assertTrue(title, addresses.containsKey(title));
            // Clicking a link must start an ACTION_VIEW intent whose data is that link's own
            // address.
            link.onClick(description);
            Intent opened = lastStarted();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(app.getString(addresses.get(title)), opened.getDataString());
        }
    }

    @Test
    public void agreeStoresItAndGoesOnByFlavour() throws Exception {
        Activity splash = Start.launch().get();
        // Uptime is read before the click so the delays below are measured from agreeing.
        long agreed = SystemClock.uptimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.agree_btn).performClick();
        assertTrue(cf().getBoolean("agree", false));
        if (BuildConfig.ISYSDK) {
            // At 2999 ms nothing may have started yet; at 3000 ms the game must be up.
            idleUntil(agreed + 2999);
            assertNull(lastStarted());
            idleUntil(agreed + 3000);
            assertGameStarted(splash);
        } else {
            // Without ISYSDK, agreeing must start AntiActivity for a result, with the same 0x2756
            // code AntiActivity returns on success.
            IntentForResult check = shadowOf(splash).getNextStartedActivityForResult();
            assertEquals(AntiActivity.class.getName(), check.intent.getComponent().getClassName());
            assertEquals(0x2756, check.requestCode);
        }
    }

    @Test
    public void laterLaunchSkipsConsentAndStartsTheGame() throws Exception {
        // commit writes at once, so the launch below already sees both flags.
        cf().edit().putBoolean("agree", true).putBoolean("anti_18", true).commit();
        long launched = SystemClock.uptimeMillis();
        Activity splash = Start.launch().get();
        assertNull(ShadowDialog.getLatestDialog());
        if (BuildConfig.ISYSDK) {
            // The later-launch delay is 800 ms, checked one millisecond before and exactly at it.
            idleUntil(launched + 799);
            assertNull(lastStarted());
            idleUntil(launched + 800);
        }
        assertGameStarted(splash);
    }

    @Test
    public void noNetworkShowsTheErrorAndFinishesWithoutTheGame() throws Exception {
        cf().edit().putBoolean("agree", true).putBoolean("anti_18", true).commit();
        // No active network is set; after the 800 ms delay the splash must toast the error and
        // finish without starting anything.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity splash = Start.launch().get();
        idleUntil(SystemClock.uptimeMillis() + 800);
        assertEquals(app.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(lastStarted());
    }

    /**
     * Sets only "agree", so the age check is still pending when the splash comes up.
     */
    private ActivityController<? extends Activity> launchAgreed() throws Exception {
        cf().edit().putBoolean("agree", true).commit();
        return Start.launch();
    }

    @Test
    public void backIsSwallowedAndResumingWithNoAdStartsTheGameOnceAfterTheAgeCheck() throws Exception {
        ActivityController<? extends Activity> controller = launchAgreed();
        Activity splash = controller.get();
        splash.onBackPressed();
        assertFalse(splash.isFinishing());
        controller.pause();
        if (BuildConfig.ISYSDK) {
            controller.resume();
            assertGameStarted(splash);
            idleUntil(SystemClock.uptimeMillis() + 800);
            assertEquals(1, gameStarts());
        } else {
            // Back from the age check without passing it: the game waits for the check.
            shadowOf(splash).receiveResult(new Intent(app, AntiActivity.class), Activity.RESULT_CANCELED, null);
            controller.resume();
            assertFalse(splash.isFinishing());
            assertEquals(0, gameStarts());
        }
    }

    /** The age check as the splash starts it where the flavour does; the Tencent build never does. */
    private AntiActivity ageCheck(Activity splash, String id) {
        // With ISYSDK the splash starts no age check, so a plain intent builds one directly;
        // otherwise the intent the splash started is reused.
        Intent intent = BuildConfig.ISYSDK ? new Intent(app, AntiActivity.class)
                : shadowOf(splash).getNextStartedActivityForResult().intent;
        AntiActivity check = Robolectric.buildActivity(AntiActivity.class, intent).setup().get();
        ((TextView) check.findViewById(R.id.id_number)).setText(id);
        check.findViewById(R.id.confirm).performClick();
        return check;
    }

    private static String idBornOn(LocalDate birth) {
        // Builds 18 characters that match AntiActivity's pattern, with the birth date at positions
        // 6 to 13: 2000-03-07 gives "11010120000307123X".
        return "110101" + birth.format(BASIC_ISO_DATE) + "123X";
    }

    @Test
    public void adultPassesTheAgeCheckAndTheSplashStartsTheGameOnce() throws Exception {
        ActivityController<? extends Activity> controller = launchAgreed();
        Activity splash = controller.get();
        // Born exactly 18 years ago: plusYears(18) is today, which is not after today, so the
        // check counts the player as an adult.
        AntiActivity check = ageCheck(splash, idBornOn(LocalDate.now().minusYears(18)));
        assertTrue(check.isFinishing());
        assertEquals(0x2756, shadowOf(check).getResultCode());
        assertTrue(cf().getBoolean("anti_18", false));
        if (!BuildConfig.ISYSDK) {
            controller.pause();
            shadowOf(splash).receiveResult(check.getIntent(), shadowOf(check).getResultCode(), null);
            controller.resume();
            assertGameStarted(splash);
            assertEquals(1, gameStarts());
        }
    }

    @Test
    public void minorIsRefusedStoresNothingAndCannotBackOut() throws Exception {
        // One day short of 18: plusYears(18) is tomorrow, which is after today, so the check
        // refuses.
        AntiActivity check = ageCheck(launchAgreed().get(), idBornOn(LocalDate.now().minusYears(18).plusDays(1)));
        check.onBackPressed();
        assertEquals(app.getString(R.string.anti_minor), ShadowToast.getTextOfLatestToast());
        assertFalse(check.isFinishing());
        assertFalse(cf().contains("anti_18"));
    }

    @Test
    public void invalidNumbersAreRefused() throws Exception {
        // The empty string and the trailing Y fail the pattern; the third matches it but holds
        // 19900230, which is no real date, so parsing fails.
        for (String id : new String[] {"", "11010119900307123Y", "110101199002301234"}) {
            AntiActivity check = ageCheck(launchAgreed().get(), id);
            assertEquals(id, app.getString(R.string.anti_invalid), ShadowToast.getTextOfLatestToast());
            assertFalse(check.isFinishing());
        }
        // After all three refusals no "anti_18" flag may exist.
        assertFalse(cf().contains("anti_18"));
    }
}
