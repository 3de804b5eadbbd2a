/*
 * Runs the activation flow under Robolectric against the server, device id and licence key given
 * as system properties. It stores the id and server URL, registers the installation, reads the
 * activation state and tries the key. When the state is NONE it also schedules the trial-expired
 * alarm. Each result is printed rather than asserted, and every asynchronous step is awaited with
 * MainLooper.idleUntil because its answer comes on the main looper.
 */
package org.chromium;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.chromium.base.ContextUtils;
import org.chromium.shielddata.ActivationRepositoryImplementation;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldretrofit.Communicator;
import org.chromium.shieldutils.ActivationUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The browser's part, under Robolectric: run with
 * mvn -B test -Dtest=ActivationExample -Dserver.url=URL -Dandroid.id=ID -Dlicence.key=KEY
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationExample {
    /**
     * Indexed by ActiveOption's option value: 0 is unset and 1 to 4 follow the constants, so
     * option 2 prints as TRIAL.
     */
    private static final String[] OPTION_NAMES = {"unset", "NONE", "TRIAL", "CODE", "SUBSCRIPTION"};

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContextUtils.initApplicationContext(context);
        // Puts the given id into the emulated secure settings before any code reads the device id.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                System.getProperty("android.id"));
        SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        // commit writes synchronously, so server_url is already saved when the Communicator below
        // is built.
        prefs.edit().putString("server_url", System.getProperty("server.url")).commit();
        String androidId = ActivationUtils.getAndroidID();

        Communicator communicator = new Communicator(context);
        communicator.registerInstallation(androidId, "example-install", "1.0", 12003, "en", "English", androidId, 1);
        // Waits for the key to exist at all, because CommunicatorTest shows it is written as false
        // when the server gives no answer.
        MainLooper.idleUntil(() -> prefs.contains("is_app_registered"));
        System.out.println("is_app_registered: " + prefs.getBoolean("is_app_registered", false));

        // A one-element array lets the lambda store the callback's result, since a lambda can only
        // capture effectively final locals.
        ActiveOption[] state = new ActiveOption[1];
        new ActivationRepositoryImplementation(context).getActivationState(option -> state[0] = option);
        MainLooper.idleUntil(() -> state[0] != null);
        // idleUntil fails the run if no state arrives, so state[0] is not null here.
        System.out.println("activation state: " + OPTION_NAMES[state[0].getOption()]
                + ", days left: " + state[0].getDaysLeft());

        String[] registration = new String[1];
        communicator.registerCode(System.getProperty("licence.key"), androidId, new Communicator.RegisterCallback() {
            @Override
            public void registrationSuccessful() {
                registration[0] = "registrationSuccessful";
            }

            @Override
            public void registrationError() {
                registration[0] = "registrationError";
            }
        });
        // The registerCode callbacks, like the state callback, are only delivered while the main
        // looper is idled.
        MainLooper.idleUntil(() -> registration[0] != null);
        System.out.println("registerCode: " + registration[0] + ", toast: " + ShadowToast.getTextOfLatestToast());

        if (state[0].getOption() == ActiveOption.ACTIVATION_OPTION_NONE) {
            ActivationUtils.setTrialExpiredAlarm(true);
            ShadowAlarmManager.ScheduledAlarm alarm =
                    shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
            // 86_400_000 ms is one day, so the weekly interval that ActivationUtilsTest expects
            // prints as 7.
            System.out.println("trial-expired alarm: "
                    + (alarm.getType() == AlarmManager.RTC_WAKEUP ? "RTC_WAKEUP" : "type " + alarm.getType()) + ", every "
                    + alarm.getIntervalMs() / 86_400_000 + " days, to "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
    }
}
