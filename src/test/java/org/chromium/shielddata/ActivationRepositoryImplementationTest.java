/*
 * Checks how ActivationRepositoryImplementation turns the server's trial age and the saved option
 * into an ActiveOption. Each test points server_url at a MockWebServer and answers trialcheck and
 * isregistered through ServerAnswers. It then waits on the main looper for onStatusChecked. A
 * zero-second trial gives TRIAL with 7 days, eight days gives NONE, and a saved SUBSCRIPTION
 * option wins over the trial.
 */
package org.chromium.shielddata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.chromium.MainLooper;
import org.chromium.ServerAnswers;
import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.ActiveOption;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ActivationRepositoryImplementationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        ContextUtils.initApplicationContext(context);
        // device-1 is the id that later appears as the mac field of the isregistered request.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        server.start();
        // commit writes at once, so the URL is present when stateWithTrialAge creates the
        // repository.
        prefs.edit().putString("server_url", server.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * The seconds go into secondssincetrialstart, and isregistered answers status 1 in every case.
     */
    private ActiveOption stateWithTrialAge(long seconds) throws Exception {
        server.setDispatcher(new ServerAnswers()
                .answer("trialcheck", "{\"status\":1,\"secondssincetrialstart\":" + seconds + "}")
                .answer("isregistered", "{\"status\":1}"));
        ActiveOption[] state = new ActiveOption[1];
        new ActivationRepositoryImplementation(context).getActivationState(option -> state[0] = option);
        MainLooper.idleUntil(() -> state[0] != null);
        return state[0];
    }

    @Test
    public void newDeviceGetsSevenDayTrialAskedWithDefaultKeyAndSaved() throws Exception {
        ActiveOption state = stateWithTrialAge(0);

        assertEquals(ActiveOption.ACTIVATION_OPTION_TRIAL, state.getOption());
        assertEquals(7, state.getDaysLeft());
        // The result is also saved; current_active_months_left holds the day count, 7, despite its
        // name.
        assertEquals(ActiveOption.ACTIVATION_OPTION_TRIAL, prefs.getInt("current_active_option", 0));
        assertEquals(7, prefs.getInt("current_active_months_left", 0));
        boolean askedWithDefaultKey = false;
        // getRequestCount counts every request so far, and takeRequest drains them in order; any
        // one isregistered request with key 0000 for device-1 is enough.
        for (int i = server.getRequestCount(); i > 0; i--) {
            askedWithDefaultKey |= server.takeRequest().getBody().readUtf8().startsWith("isregistered=1&key=0000&mac=device-1&");
        }
        assertTrue(askedWithDefaultKey);
    }

    @Test
    public void trialEightDaysOldGetsNone() throws Exception {
        // 8 * 86400 = 691200 seconds, one day past the 7-day trial the first test sees.
        ActiveOption state = stateWithTrialAge(8 * 86400);

        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, state.getOption());
        assertEquals(ActiveOption.ACTIVATION_OPTION_NONE, prefs.getInt("current_active_option", 0));
    }

    @Test
    public void subscribedDeviceGetsSubscription() throws Exception {
        // Saved before the state is fetched, so the repository meets it together with a
        // zero-second trial.
        prefs.edit().putInt("current_active_option", ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION).commit();

        assertEquals(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION, stateWithTrialAge(0).getOption());
    }
}
