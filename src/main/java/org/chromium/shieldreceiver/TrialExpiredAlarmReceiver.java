/*
 * Shows the short trial_expired toast each time its broadcast arrives, such as the weekly alarm
 * ActivationUtilsTest fires.
 */
package org.chromium.shieldreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import org.chromium.chrome.R;

public class TrialExpiredAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, R.string.trial_expired, Toast.LENGTH_SHORT).show();
    }
}
