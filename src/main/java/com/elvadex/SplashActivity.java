/*
 * Shows a full-screen splash layout, then on each resume decides where the user goes. If no user
 * name is stored, it stacks a help or login fragment in the content container. Once a name exists,
 * it forwards to StartActivity with the launch intent's action and data. The static appIsOpen
 * flag, when true, delays that decision by 3 seconds for a single resume only.
 */
package com.elvadex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

public class SplashActivity extends AppCompatActivity {
    private final static String TAG = "SplashActivity";
    private Handler handler = new Handler();
    /**
     * Static flag that this class only reads and clears: while it is true, the next onResume
     * resets it and waits 3000 ms before showHelp, so only that one resume is delayed.
     */
    public static boolean appIsOpen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before setContentView, which is why the window flags are
        // set ahead of everything else here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int dpHeight = (int) (dm.heightPixels / dm.density);
        int dpWidth = (int) (dm.widthPixels / dm.density);
        String currentCountry = getResources().getConfiguration().locale.getCountry();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        telephonyManager.getSimCountryIso();
        telephonyManager.getNetworkCountryIso();
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: with appIsOpen true, the first resume schedules showHelp at +3000 ms, and a
        // pause before then cancels it; the flag is already false, so the next resume calls
        // showHelp at once.
        if (appIsOpen) {
            appIsOpen = false;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showHelp();
                }
            }, 3000);
        } else {
            showHelp();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving within the delay drops the pending showHelp; the next resume runs it at once.
        handler.removeCallbacksAndMessages(null);
    }

    private void showHelp() {
        // An empty stored user name keeps the user on this screen; any non-empty name forwards
        // straight to StartActivity.
        if (TwistApplication.getInstance().getPrefManager().getUserName().isEmpty()) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentContainer);
            // Adds only into an empty container, so repeated resumes never stack a second help
            // fragment.
            if (fragment == null) {
                HelpFragment helpFragment = new HelpFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                // This runs only while resumed, as onPause drops the delayed callback, so the state
                // is not saved yet; state loss is allowed all the same.
                fragmentTransaction.add(R.id.contentContainer, helpFragment).commitAllowingStateLoss();
            }
        } else {
            moveToApp();
        }
    }

    /**
     * Unlike showHelp, this adds LoginFragment over whatever fragment is already in the container,
     * and skips only when LoginFragment is already the top one.
     */
    protected void checkName() {
        if (TwistApplication.getInstance().getPrefManager().getUserName().isEmpty()) {
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.contentContainer);
            if (!(currentFragment instanceof LoginFragment)) {
                LoginFragment nameFragment = new LoginFragment();
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
                fragmentTransaction.add(R.id.contentContainer, nameFragment).commitAllowingStateLoss();
            }
        } else {
            moveToApp();
        }
    }

    /**
     * The action and data of the launch intent are copied so StartActivity.restoreUserState can
     * route notification and link launches; finish removes the splash from the task.
     */
    public void moveToApp() {
        Intent intent = new Intent(SplashActivity.this, StartActivity.class);
        intent.setAction(getIntent().getAction());
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
