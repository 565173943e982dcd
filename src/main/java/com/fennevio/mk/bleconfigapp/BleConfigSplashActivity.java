/*
 * Shows the splash layout, then, after SPLASH_TIME_OUT milliseconds (1000), starts
 * BleConfigStartUpActivity and finishes itself, so going back from the start-up screen does not
 * return here. The delayed Runnable is posted to a Handler created on the main thread with the
 * activity, so both the launch and the finish run on that thread.
 */
package com.fennevio.mk.bleconfigapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class BleConfigSplashActivity extends Activity {

    // Duration of wait
    private static int SPLASH_TIME_OUT = 1000;
    private final Handler mHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ble_config_splash_activity);

        /* New Handler to start the start-up activity
         * and close this Splash-Screen after a short delay.*/
        mHandler.postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    /* Create an Intent that will allow to start
                       the start-up activity. */
                    Intent mainIntent = new
                    Intent(BleConfigSplashActivity.this,
                           BleConfigStartUpActivity.class);
                    BleConfigSplashActivity.this.startActivity(mainIntent);
                    BleConfigSplashActivity.this.finish();
                }
            }, SPLASH_TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        // A rotation or back press drops the pending launch; a recreated splash posts its own.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
