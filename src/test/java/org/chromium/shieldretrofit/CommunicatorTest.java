/*
 * Exercises Communicator against a MockWebServer whose address is saved as server_url.
 * registerCode is tried with a refused code, a mismatched hash and no server at all.
 * registerInstallation is run with and without an answer, and getKeyDetails when the server has
 * none. Every call is asynchronous, so each test waits with MainLooper.idleUntil on a callback
 * result, a preference or a log line before asserting.
 */
package org.chromium.shieldretrofit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.chromium.MainLooper;
import org.chromium.ServerAnswers;
import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldutils.ActivationUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {
    /**
     * Only passed through to the server; no test here checks its format.
     */
    private static final String KEY = "ABCD-EFGH-IJKL-MNOP";
    private static final String DEVICE = "device-1";

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        ContextUtils.initApplicationContext(context);
        server.start();
        prefs.edit().putString("server_url", server.url("/").toString()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs registerCode once and returns which callback fired, "successful" or "error"; idleUntil
     * fails the test if neither fires within ten seconds.
     */
    private String registerCode() throws Exception {
        String[] result = new String[1];
        new Communicator(context).registerCode(KEY, DEVICE, new Communicator.RegisterCallback() {
            @Override
            public void registrationSuccessful() {
                result[0] = "successful";
            }

            @Override
            public void registrationError() {
                result[0] = "error";
            }
        });
        MainLooper.idleUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void refusedCodeToastsAndTellsCaller() throws Exception {
        // Code 1 is the refusal RegistrationResponseCodesMapper names as an unknown licence code.
        server.setDispatcher(new ServerAnswers().answer("keystatus", "{\"status\":1,\"code\":1,\"hash\":\"\"}"));

        assertEquals("error", registerCode());
        assertEquals(context.getString(org.chromium.chrome.R.string.unable_to_register_code),
                ShadowToast.getTextOfLatestToast());
        // 0 is the unset default, so no option was saved as active after the refusal.
        assertEquals(0, prefs.getInt("current_active_option", 0));
    }

    @Test
    public void keyStatusWithWrongHashIsRefusedBeforeActivating() throws Exception {
        // Status and code 0 alone would not end in an error here; the hash that does not match
        // must stop the flow.
        server.setDispatcher(new ServerAnswers().answer("keystatus", "{\"status\":0,\"code\":0,\"hash\":\"0badc0de\"}"));

        assertEquals("error", registerCode());
        // A single request means only keystatus was asked and no activation request followed the
        // failed hash.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void unreachableServerEndsInRegistrationError() throws Exception {
        // With the server shut down the connection fails, and that failure must still reach
        // registrationError.
        server.shutdown();

        assertEquals("error", registerCode());
    }

    @Test
    public void registerInstallationRecordsWhetherServerAnswered() throws Exception {
        // Any answer, even an empty JSON object, is expected to count as registered.
        server.setDispatcher(new ServerAnswers().answer("mark", "{}"));
        new Communicator(context).registerInstallation(DEVICE, "install", "1.0", 12003, "en", "English", DEVICE, 1);
        MainLooper.idleUntil(() -> prefs.contains("is_app_registered"));
        assertTrue(prefs.getBoolean("is_app_registered", false));

        server.shutdown();
        new Communicator(context).registerInstallation(DEVICE, "install", "1.0", 12003, "en", "English", DEVICE, 1);
        // The wait checks for false with a default of true, because the key already exists from
        // the first call and contains would pass at once.
        MainLooper.idleUntil(() -> !prefs.getBoolean("is_app_registered", true));
        assertFalse(prefs.getBoolean("is_app_registered", true));
    }

    @Test
    public void keyDetailsMissingLeavesSavedOption() throws Exception {
        ActiveOption trial = new ActiveOption();
        trial.setOption(ActiveOption.ACTIVATION_OPTION_TRIAL);
        trial.setDaysLeft(5);
        ActivationUtils.saveActivationOption(trial);
        // A dispatcher with no answers makes the keydetails request get 404.
        server.setDispatcher(new ServerAnswers());

        new Communicator(context).getKeyDetails(KEY, DEVICE);
        // getKeyDetails takes no callback, so the test waits for its log line under
        // Communicator.TAG.
        MainLooper.idleUntil(() -> ShadowLog.getLogsForTag(Communicator.TAG).stream()
                .anyMatch(log -> log.msg.equals("onResponse: error getting key details")));

        assertEquals(ActiveOption.ACTIVATION_OPTION_TRIAL, prefs.getInt("current_active_option", 0));
        // current_active_months_left holds the daysLeft of 5 set above, untouched by the failed
        // lookup.
        assertEquals(5, prefs.getInt("current_active_months_left", 0));
    }
}
