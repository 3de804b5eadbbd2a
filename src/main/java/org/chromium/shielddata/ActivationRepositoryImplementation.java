/*
 * Decides the app's activation state by asking the server two questions in turn, first the trial
 * check and then the registration check, and merging the answers into one VerificationResponse.
 * getActivationState starts that work on the UI looper thread. It then maps the merged answer onto
 * the stored ActiveOption as code, subscription, trial or none, saves it and passes it to the
 * caller's callback. The "shield_prefs" preferences read here are written by Communicator.
 */
package org.chromium.shielddata;

import android.content.Context;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.VerificationResponse;
import org.chromium.shieldretrofit.Communicator;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.Utilities;

/**
 * Resolves the current activation state by checking the trial and registration status with the
 * server.
 */
public class ActivationRepositoryImplementation implements ActivationRepository {
    private static final String TAG = "ActivationRepositoryImplementation";
    private final Context context;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    public ActivationRepositoryImplementation(Context context) {
        this.context = context;
    }

    @Override
    public void initializeEngine(EngineInitializationCallback engineInitializationCallback) {

    }

    @Override
    public void getActivationState(ApplicationActivationCallback activationCallback) {
        // The two network calls start from the UI looper thread. The lambda runs once
        // currentActiveCode has both answers, or with null if either request failed.
        Utilities.uiLooperThread.postRunnable(() -> currentActiveCode(verificationResponse -> {
            ActiveOption currentActiveOption = ActivationUtils.getActivationOption();
            if (verificationResponse != null) {
                // The trial lasts seven days, counted from the server's seconds since first run.
                // Integer division drops the partial day, so 200000 seconds gives 2 days and
                // leaves 5; anything past seven days gives zero or a negative number.
                int trialDaysLeft = (int) (7 - (verificationResponse.getSecSinceFirstRun() / 86400));
                // A status of 0 counts as registered and wins over any subscription or trial.
                if (verificationResponse.isRegistered()) {
                    currentActiveOption.setOption(ActiveOption.ACTIVATION_OPTION_CODE);
                    currentActiveOption.setSecondsSinceFirstRun(verificationResponse.getSecSinceFirstRun());
                } else {
                    // Without registration, a subscription stored locally takes precedence over
                    // the trial. It is the only branch that leaves the days and seconds untouched.
                    if (isSubscribed()) {
                        currentActiveOption.setOption(ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION);
                    } else if (!verificationResponse.isRegistered() && trialDaysLeft > 0) {
                        currentActiveOption.setOption(ActiveOption.ACTIVATION_OPTION_TRIAL);
                        currentActiveOption.setSecondsSinceFirstRun(verificationResponse.getSecSinceFirstRun());
                        currentActiveOption.setDaysLeft(trialDaysLeft);
                    } else {
                        // An expired trial still records its zero or negative day count.
                        currentActiveOption.setOption(ActiveOption.ACTIVATION_OPTION_NONE);
                        currentActiveOption.setDaysLeft(trialDaysLeft);
                    }
                }
            }
            // Only a nonzero option is written back. Otherwise the stored option is read again and
            // passed on unchanged.
            if (currentActiveOption.getOption() != 0) {
                ActivationUtils.saveActivationOption(currentActiveOption);
            } else {
                currentActiveOption = ActivationUtils.getActivationOption();
            }
            activationCallback.onStatusChecked(currentActiveOption);
        }));
    }

    /**
     * Reads the option last written under current_active_option, defaulting to none. A
     * subscription is seen only if something stored it there.
     */
    private boolean isSubscribed() {
        int currentActivationOption = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE)
                .getInt("current_active_option", ActiveOption.ACTIVATION_OPTION_NONE);
        return currentActivationOption == ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION;
    }

    /**
     * Reads the stored code and the device id, then chains the trial check into the registration
     * check. The chaining is needed because the trial answer's elapsed seconds are copied onto the
     * registration answer before it is delivered.
     */
    private void currentActiveCode(CodeVerificationCallback codeVerificationCallback) {
        String key = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).getString("active_code", null);
        // A stored code of exactly 23 characters is replaced by ActivationUtils.getKey(); a code
        // of any other non-empty length is sent as stored.
        if (key != null && key.length() == 23) {
            key = ActivationUtils.getKey();
        }
        // A missing or empty code becomes a fixed default, so the registration request still
        // carries a key.
        if (key == null || key.isEmpty()) key = "0000";
        String deviceId = ActivationUtils.getAndroidID();
        // The device id is written to its file only when that file does not exist yet.
        if (!new File(ActivationUtils.getAndroidIDFile()).exists()) {
            ActivationUtils.saveAndroidID(deviceId);
        }
        String finalKey = key;
        Communicator communicator = new Communicator(context);
        communicator.verifyTrialCheck(deviceId, new Communicator.VerificationCallback() {
            @Override
            public void returnResponse(VerificationResponse trialResponse) {
                // Runs only after the trial check has answered; if the trial check fails, this
                // request is never made.
                communicator.verifyIsRegistered(finalKey, deviceId, new Communicator.VerificationCallback() {
                    @Override
                    public void returnResponse(VerificationResponse response) {
                        // Only the trial answer's elapsed seconds are kept; every other field
                        // comes from the registration answer.
                        response.setSecSinceFirstRun(trialResponse.getSecSinceFirstRun());
                        codeVerificationCallback.onCodeVerified(response);
                    }

                    @Override
                    public void returnError(Throwable t) {
                        t.printStackTrace();
                        // On either failure null is reported, so getActivationState skips the
                        // mapping and works with the stored option as read.
                        codeVerificationCallback.onCodeVerified(null);
                    }
                });
            }

            @Override
            public void returnError(Throwable t) {
                t.printStackTrace();
                codeVerificationCallback.onCodeVerified(null);
            }
        });
    }

    /**
     * Receives the merged answer, or null when either request failed.
     */
    public interface CodeVerificationCallback {
        void onCodeVerified(VerificationResponse verificationResponse);
    }
}
