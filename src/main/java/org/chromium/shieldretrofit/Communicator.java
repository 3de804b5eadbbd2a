/*
 * Talks to the license server through Retrofit and records the outcomes in the shield_prefs
 * SharedPreferences and through ActivationUtils. Each request method builds its own Retrofit
 * client with basic HTTP logging, using a base URL read from preferences at call time, and
 * enqueues its call so results arrive through callbacks. registerCode first runs a key status
 * check, whose reply hash must match a locally computed SHA-256. Only then does it activate the
 * key and fetch the key details. verifyIsRegistered also starts a key details fetch next to its
 * own request.
 */
package org.chromium.shieldretrofit;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.chromium.chrome.R;
import org.chromium.shield.BusProvider;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shielddata.model.InstallationResponse;
import org.chromium.shielddata.model.KeyDetailsResponse;
import org.chromium.shielddata.model.VerificationResponse;
import org.chromium.shieldutils.ActivationUtils;
import org.chromium.shieldutils.RegistrationResponseCodesMapper;
import org.chromium.shieldutils.Utilities;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class Communicator {

    public static final String TAG = "Communicator";
    private final Context context;

    public Communicator(Context context) {
        this.context = context;
        // Registers each new instance on the shared event bus.
        BusProvider.bus.register(this);
    }


    /**
     * Reads the base URL from server_url on every request, so a changed value applies to the next
     * call; a built-in default is used when the key is unset. Retrofit requires a base URL that
     * ends with a slash.
     */
    private String serverUrl() {
        return context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE)
                .getString("server_url", "https://license.example/ident12003/");
    }

    public void registerInstallation(String androidID, String installId, String buildVersion, int labelID, String isoLanguage, String langString, String mac, int isinstall) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);
        // mark is always 0. machineid joins the androidID parameter and the install id with a
        // colon, and mac is sent as a separate field.
        Call<InstallationResponse> call = api.registerInstallation(0,
                androidID + ":" + installId,
                buildVersion,
                labelID,
                mac,
                isinstall,
                isoLanguage,
                langString
        );
        call.enqueue(new Callback<InstallationResponse>() {
            @Override
            public void onResponse(Call<InstallationResponse> call, Response<InstallationResponse> response) {
                Log.e(TAG, "onResponse: " + response.message());
                SharedPreferences.Editor editor = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).edit();
                editor.putBoolean("is_app_registered", true);
                // commit writes the preference synchronously, before the callback returns.
                editor.commit();
            }

            @Override
            public void onFailure(Call<InstallationResponse> call, Throwable t) {
                Log.e(TAG, "onFailure: ");
                t.printStackTrace();
                SharedPreferences.Editor editor = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).edit();
                editor.putBoolean("is_app_registered", false);
                editor.commit();
            }
        });
    }

    /**
     * Activates a key in two server steps: verifyKeyStatus must pass first, then activate is
     * called. Each failure path shows the same toast and calls registrationError.
     */
    public void registerCode(String key, String androidID, RegisterCallback callback) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);
        verifyKeyStatus(key, androidID, new KeyVerificationCallback() {
            @Override
            public void onKeyVerificationSuccess() {

                // Sends the plain key and device id, unlike the xor-transformed values used for
                // the status check.
                Call<VerificationResponse> call = api.activate("1", key, androidID, "12003", "1");
                call.enqueue(new Callback<VerificationResponse>() {
                    @Override
                    public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                        // Success needs a parsed body whose code is 0. An HTTP error or an empty
                        // body takes the failure branch.
                        if (response != null && response.body() != null && response.body().getCode() == 0) {
                            SharedPreferences.Editor editor = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).edit();
                            // Stores the code option and the key under current_active_option and
                            // active_code, which ActivationRepositoryImplementation reads later.
                            editor.putInt("current_active_option", ActiveOption.ACTIVATION_OPTION_CODE);
                            editor.putString("active_code", key);
                            editor.commit();
                            Toast.makeText(context, R.string.code_activated, Toast.LENGTH_SHORT).show();
                            // Clears the trial-expired alarm and saves the key through
                            // ActivationUtils. It then starts the key details fetch and reports
                            // success without waiting for that fetch.
                            ActivationUtils.setTrialExpiredAlarm(false);
                            ActivationUtils.saveKey(key);
                            getKeyDetails(key, androidID);
                            callback.registrationSuccessful();
                        } else {
                            Toast.makeText(context, R.string.unable_to_register_code, Toast.LENGTH_SHORT).show();
                            callback.registrationError();
                        }
                    }

                    @Override
                    public void onFailure(Call<VerificationResponse> call, Throwable t) {
                        Toast.makeText(context, R.string.unable_to_register_code, Toast.LENGTH_SHORT).show();
                        callback.registrationError();
                    }
                });
            }

            @Override
            public void onKeyVerificationFailure(int errorCode) {
                Toast.makeText(context, R.string.unable_to_register_code, Toast.LENGTH_SHORT).show();
                // Logs the numeric code with its text from RegistrationResponseCodesMapper. A code
                // of -100 comes from a transport failure in verifyKeyStatus.
                Log.e(TAG, "onKeyVerificationFailure: errorCode : " + errorCode + ", reason : " + RegistrationResponseCodesMapper.map.get(errorCode));
                callback.registrationError();
            }
        });
    }

    public void verifyTrialCheck(String androidID, VerificationCallback callback) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        Call<VerificationResponse> call = api.trialCheck("1", androidID, "12003", "1");
        call.enqueue(new Callback<VerificationResponse>() {
            @Override
            public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                // Passes the parsed body on as is. Retrofit gives null here when the HTTP reply is
                // not successful.
                callback.returnResponse(response.body());
            }

            @Override
            public void onFailure(Call<VerificationResponse> call, Throwable t) {
                callback.returnError(t);
            }
        });
    }

    /**
     * Looks up whether the key is registered for the device and returns the parsed reply through
     * the callback.
     */
    public void verifyIsRegistered(String key, String androidID, VerificationCallback callback) {

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        // Starts a key details fetch that runs independently of this request. The stored option's
        // date, licenses and days left can therefore change even if the registration check fails.
        getKeyDetails(key, androidID);

        Call<VerificationResponse> call = api.isRegistered("1", key, androidID, "12003", "1");
        call.enqueue(new Callback<VerificationResponse>() {
            @Override
            public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                callback.returnResponse(response.body());
            }

            @Override
            public void onFailure(Call<VerificationResponse> call, Throwable t) {
                callback.returnError(t);
            }
        });
    }

    public void verifyKeyStatus(String key, String androidID, KeyVerificationCallback callback) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        // The key and device id are passed through Utilities.xor for the request, while the hash
        // check below uses the values as given.
        Call<VerificationResponse> call = api.keyStatus("1", Utilities.xor(key), Utilities.xor(androidID), "12003", "1");
        call.enqueue(new Callback<VerificationResponse>() {
            @Override
            public void onResponse(Call<VerificationResponse> call, Response<VerificationResponse> response) {
                // When the body is null, neither callback method is called.
                if (response != null && response.body() != null) {
                    String responseHash = response.body().getHash();
                    String calculatedHash = Utilities.sha256(key, androidID);
                    // The reply is accepted only when both hashes are non-empty, match ignoring
                    // case, and the code is 0. A reply that fails this test reports its own code,
                    // even when the hash matched.
                    boolean validHash = calculatedHash != null && !calculatedHash.isEmpty() && responseHash != null && !responseHash.isEmpty() && responseHash.equalsIgnoreCase(calculatedHash);
                    if (validHash && response.body().getCode() == 0) {
                        callback.onKeyVerificationSuccess();
                    } else {
                        callback.onKeyVerificationFailure(response.body().getCode());
                    }
                }
            }

            @Override
            public void onFailure(Call<VerificationResponse> call, Throwable t) {
                // A transport failure reports the fixed code -100.
                callback.onKeyVerificationFailure(-100);
            }
        });
    }

    /**
     * Merges the server's key details into the stored ActiveOption and saves it. The caller gets
     * no callback.
     */
    public void getKeyDetails(String key, String androidID) {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.addInterceptor(logging);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl())
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Api api = retrofit.create(Api.class);

        Call<KeyDetailsResponse> call = api.keyDetails("1", key, androidID, "12003", "1");
        call.enqueue(new Callback<KeyDetailsResponse>() {
            @Override
            public void onResponse(Call<KeyDetailsResponse> call, Response<KeyDetailsResponse> response) {
                if (response != null && response.body() != null) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                    // The date arrives in seconds and is multiplied by 1000L, so the product is a
                    // long in milliseconds. For example, 86400 becomes 86400000 ms, formatted as
                    // 1970-01-02 in UTC, though the default time zone applies.
                    String activationDate = dateFormat.format(new Date(response.body().getActivationDate() * 1000L));
                    ActiveOption activeOption = ActivationUtils.getActivationOption();
                    activeOption.setActivationDate(activationDate);
                    activeOption.setNumLicenses(response.body().getNumberOfLicenses());
                    // The key's duration replaces whatever days-left value the stored option held.
                    activeOption.setDaysLeft(response.body().getDuration());
                    ActivationUtils.saveActivationOption(activeOption);
                } else {
                    Log.e(TAG, "onResponse: error getting key details");
                }
            }

            @Override
            public void onFailure(Call<KeyDetailsResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * returnResponse can receive null when the server's reply had no parsed body.
     */
    public interface VerificationCallback {
        void returnResponse(VerificationResponse response);

        void returnError(Throwable t);
    }

    public interface KeyVerificationCallback {
        void onKeyVerificationSuccess();

        void onKeyVerificationFailure(int errorCode);
    }

    public interface GetKeyDetailsCallback {
        void onDetailsGot(KeyDetailsResponse keyDetailsResponse);

        void onFailure();
    }

    public interface RegisterCallback {
        void registrationSuccessful();

        void registrationError();
    }
}
