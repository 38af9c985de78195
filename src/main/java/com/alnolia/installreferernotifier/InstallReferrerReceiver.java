/*
 * Receives install referrer broadcasts and forwards each referrer to the notifier with force set,
 * so it is sent even if an earlier install notification succeeded. A repeat of the same referrer
 * within five seconds is dropped.
 */
package com.alnolia.installreferernotifier;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class InstallReferrerReceiver extends BroadcastReceiver {
    /**
     * Measured in milliseconds.
     */
    static final int MIN_TIME_DIFFERENCE_BETWEEN_SAME_REFERRERS = 5000;//5 sec
    static long lastReceivedTime = 0;
    static String lastReceivedReferrer = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String url = "";
        try{
            if(intent.hasExtra("referrer")) {
                url = intent.getStringExtra("referrer");
                // Example: the same referrer at 12000 ms after one at 9000 ms gives a difference
                // of 3000, under 5000, so it is skipped. An intent with no "referrer" extra is
                // forwarded with "".
                if(lastReceivedReferrer.equals(url) && System.currentTimeMillis()-lastReceivedTime<MIN_TIME_DIFFERENCE_BETWEEN_SAME_REFERRERS) {
                    return;
                }
            }
        } catch (Exception e) {
            //do nothing
        }
        // Updated for every forwarded broadcast, including ones with an empty referrer.
        lastReceivedTime = System.currentTimeMillis();
        lastReceivedReferrer = url;
        InstallReferrerNotifier.getInstance().notifyInstall(context, url, "playstore", true);
    }
}
