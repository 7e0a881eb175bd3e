/*
 * Gates the game's launch behind a privacy-terms dialog, an age check and a network check, then
 * opens MainActivity and closes itself. On create, startGame reads the "agree" and "anti_18" flags
 * from the "cf" preferences and chooses a path: show the terms dialog, init YSDK and start after a
 * delay, launch AntiActivity, or call startGM straight away. Lifecycle callbacks share mIsVisible,
 * mPaused and the timer fields, so that a resume after a pause, or a finished countdown, can also
 * reach startGM. startGM checks isFinishing, so when several paths fire, only the first opens the
 * game.
 */
package com.nx.game.best.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.ysdk.api.YSDKApi;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends Activity implements View.OnClickListener {
    /**
     * True only between onResume and onPause; the countdown starts the game only while this is
     * set.
     */
    private boolean mIsVisible = false;
    private boolean mAdLoaded = false;
    public static final String TAG = "SplashActivity";
    private RelativeLayout mAd_container;
    /**
     * Next number the countdown shows; it is reset to 3 at each countdown start.
     */
    private int mCount = 3;
    private TimerTask mTimerTask;
    private boolean mAdClicked;
    private TextView warningText;
    public static final int INTERVAL = 3000;
    /**
     * Set by the first onPause and never cleared, so only resumes after a pause can start the game
     * from onResume.
     */
    private boolean mPaused = false;
    private RelativeLayout splashContainer;
    /**
     * Replaced by a new Timer on each countdown start and nulled when cancelled, so every use
     * checks it for null.
     */
    private Timer mTimer = new Timer();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        warningText = findViewById(R.id.warning);
        overridePendingTransition(R.anim.fade_in, 0);
        startGame();
    }

    /**
     * Posted through runOnUiThread because the dialog and the activity launches must run on the
     * main thread. Both the already-agreed path and the agree button follow the same split between
     * YSDK and the age check. After the agree button the YSDK wait is INTERVAL (3000 ms), not 800
     * ms.
     */
    private void startGame() {
        runOnUiThread(() -> {
            if (getSharedPreferences("cf", MODE_PRIVATE).getBoolean("agree", false)) {
                if (BuildConfig.ISYSDK) {
                    YSDKApi.init(false);
                    new Handler().postDelayed(this::startGM, 800);
                } else {
                    if (!getSharedPreferences("cf", MODE_PRIVATE).getBoolean("anti_18", false)) {
                        // The age check result comes back through onActivityResult, which starts
                        // the game only for the matching result code.
                        startActivityForResult(new Intent(this, AntiActivity.class), 0x2756);
                    } else {
                        startGM();
                    }
                }
            } else {
                // Disagreeing closes the splash. The agree flag is written before any start path
                // runs, so a later onResume sees it.
                showCnAgreeAbleDialog(this, view -> finish(), view -> {
                    getSharedPreferences("cf", MODE_PRIVATE).edit().putBoolean("agree", true).apply();
                    if (BuildConfig.ISYSDK) {
                        YSDKApi.init(false);
                        new Handler().postDelayed(this::startGM, INTERVAL);
                    } else {
                        if (!getSharedPreferences("cf", MODE_PRIVATE).getBoolean("anti_18", false)) {
                            startActivityForResult(new Intent(this, AntiActivity.class), 0x2756);
                        } else {
                            startGM();
                        }
                    }
                });
            }
        });
    }

    /**
     * Both branches finish this activity, so the splash never stays open after this call. When
     * there is no network, it finishes without opening MainActivity. Once the splash is finishing,
     * a later call does nothing, so the game opens only once.
     */
    private void startGM() {
        if (isFinishing()) {
            return;
        }
        if (isNetworkConnected(getApplicationContext())) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            Toast.makeText(this, R.string.network_error, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The code tests the result code, not the request code, against the value used when
        // AntiActivity was launched. Any other result leaves the splash open.
        if (resultCode == 0x2756) {
            startGM();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // Every launch from this activity, the MainActivity start in startGM included, gets the
        // fade_out exit animation.
        super.startActivity(intent);
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Restarts a once-a-second countdown from 3. Any earlier timer is cancelled first, so two
     * countdowns never tick at once. Each tick runs on the UI thread, shows mCount and then
     * decrements it. Trace: ticks at 0, 1, 2 and 3 s show 3, 2, 1 and 0, and the last one drops
     * mCount to -1. That ends the countdown, starts the game if the splash is visible, and turns
     * the button into a close icon.
     */
    private synchronized void count_down() {
        synchronized (Integer.valueOf(mCount)) {
            mCount = 3;
            TextView count_down_btn = findViewById(R.id.count_down_btn);
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = null;
            mTimerTask = null;
            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            count_down_btn.setText("" + mCount);
                            count_down_btn.setBackground(getResources().getDrawable(R.drawable.count_down_bg));
                            mCount--;
                            // Cancels both the timer and its task so no further ticks arrive after
                            // the button switches to the close icon.
                            if (mCount <= -1) {
                                if (mTimer != null) {
                                    mTimer.cancel();
                                    mTimer = null;
                                    mTimerTask.cancel();
                                    mTimerTask = null;
                                }
                                if (mIsVisible) {
                                    startGM();
                                }
                                count_down_btn.setBackgroundResource(R.mipmap.close);
                                count_down_btn.setText("");
                                // The click listener is attached only now, so the button cannot
                                // close the splash while the numbers are still showing.
                                count_down_btn.setOnClickListener(SplashActivity.this);
                            }
                        }
                    });
                }

            };
            mTimer.schedule(mTimerTask, 0, 1000);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        mIsVisible = true;
        // Nothing runs before the terms are agreed. A return from a terms or policy link opened in
        // the dialog therefore leaves the dialog in charge.
        if (getSharedPreferences("cf", MODE_PRIVATE).getBoolean("agree", false)) {
            if (mAdClicked || mAdLoaded) {
                // The countdown restarts from 3 rather than resuming, because onPause discards the
                // timer.
                count_down();
                mAdClicked = false;
            }

            // This handles coming back after a pause when no ad was loaded: the game starts
            // instead of waiting on the splash, unless the age check is still owed.
            if (!mAdLoaded && mPaused
                    && (BuildConfig.ISYSDK || getSharedPreferences("cf", MODE_PRIVATE).getBoolean("anti_18", false))) {
                // Returning from AntiActivity also lands here; if onActivityResult already began
                // finishing, startGM returns at once.
                startGM();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsVisible = false;
        mPaused = true;

        // The timer is stopped while hidden so no tick updates the view or calls startGM in the
        // background. onResume builds a fresh timer when needed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
        }

    }

    @Override
    public void onBackPressed() {
        // Back is swallowed unless the ad container is visible, in which case it starts the game
        // instead of closing the splash.
        if (mAd_container != null && mAd_container.getVisibility() == View.VISIBLE) {
            startGM();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.count_down_btn) {
            finish();
        }
    }

    /**
     * Builds a non-cancelable terms dialog; each button dismisses it before calling its listener.
     * The description text must contain the six-character user-agreement marker. The second link
     * span assumes the next six-character marker starts one character after the first ends, i.e.
     * at index + 7.
     */
    public void showCnAgreeAbleDialog(Activity context, View.OnClickListener disagreeListener, View.OnClickListener agreeListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View view = LayoutInflater.from(context).inflate(R.layout.cn_privacy_service_dialog_layout, null, false);
        TextView disagreeBtn = view.findViewById(R.id.not_used_btn);
        TextView agreeBtn = view.findViewById(R.id.agree_btn);
        TextView descriptionView = view.findViewById(R.id.description);
        Spanned spanned = Html.fromHtml(context.getResources().getString(R.string.cn_privacy_policy_terms_of_service_description));
        SpannableString spannable = new SpannableString(spanned);

        int index = spannable.toString().indexOf("《用户协议》");
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A failure to open the link, such as no app to view it, is only printed, so the
                // dialog stays usable.
                try {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(getString(R.string.tos));
                    intent.setData(uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links keep the clickable behavior but are drawn without the default underline.
                ds.setUnderlineText(false);
            }
        }, index, index + 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannable.setSpan(
                new ClickableSpan() {
                    public void onClick(View widget) {

                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(getString(R.string.pp));
                            intent.setData(uri);
                            context.startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    public void updateDrawState(TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setUnderlineText(false);
                    }
                }, index + 7, index + 13, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        descriptionView.setText(spannable);
        // Without LinkMovementMethod the ClickableSpans would show but not react to taps.
        descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
        disagreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                disagreeListener.onClick(view);
            }
        });
        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                agreeListener.onClick(view);
            }
        });
        alertDialog.setView(view);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Fixes the dialog width at 280 dip, e.g. 420 px at density 1.5.
        layoutParams.width = dipToPx(context, 280);
        window.setGravity(Gravity.CENTER);
        // An empty BitmapDrawable replaces the default window background, so only the inflated
        // layout's own background shows.
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setAttributes(layoutParams);
        // Skips showing when the activity is already finishing.
        if (!context.isFinishing()) {
            alertDialog.show();
        }
    }


    /**
     * Cached display density; 0 means not yet read.
     */
    private static float sDensity;

    public static int dipToPx(Context context, int dip) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 280 dip at density 2.75
        // gives 770.5, which becomes 770.
        return (int) (dip * getDensity(context) + 0.5f);
    }


    public static float getDensity(Context context) {
        // Reads the metrics only on first use; later calls reuse the cached value for the life of
        // the process.
        if (sDensity == 0.0F) {
            DisplayMetrics metric = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metric);
            sDensity = metric.density;
        }
        return sDensity;
    }


    /**
     * Returns false for a null context or when there is no active network; otherwise it returns
     * the active network's isAvailable value.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                return networkInfo.isAvailable();
            }
        }
        return false;
    }

}
