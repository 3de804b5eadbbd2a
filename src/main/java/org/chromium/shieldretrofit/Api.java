/*
 * Declares the Retrofit endpoints of the license server. Five form-encoded POSTs go to shared.php
 * and differ in which flag field they set; one POST goes to appinstallation.php to report the
 * install. Each shared.php call sends the device id in the field named mac, together with labelid
 * and android fields, which Communicator fills with fixed strings.
 */
package org.chromium.shieldretrofit;

import org.chromium.shielddata.model.InstallationResponse;
import org.chromium.shielddata.model.KeyDetailsResponse;
import org.chromium.shielddata.model.VerificationResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Api {

    /**
     * Used by the registration check; the status in the reply tells whether the key is registered
     * for the device.
     */
    @FormUrlEncoded
    @POST("shared.php")
    Call<VerificationResponse> isRegistered(@Field(value = "isregistered") String isRegistered,
                                            @Field(value = "key") String key,
                                            @Field(value = "mac") String androidID,
                                            @Field("labelid") String labelId,
                                            @Field("android") String android);

    /**
     * Sends no key. The reply's seconds since trial start drive the trial countdown.
     */
    @FormUrlEncoded
    @POST("shared.php")
    Call<VerificationResponse> trialCheck(@Field(value = "trialcheck") String trialCheck,
                                          @Field(value = "mac") String androidID,
                                          @Field("labelid") String labelId,
                                          @Field("android") String android);

    /**
     * Activates a key; a reply code of 0 means success.
     */
    @FormUrlEncoded
    @POST("shared.php")
    Call<VerificationResponse> activate(@Field(value = "activate") String activate,
                                        @Field(value = "key") String key,
                                        @Field(value = "mac") String androidID,
                                        @Field("labelid") String labelId,
                                        @Field("android") String android);

    /**
     * Communicator sends the key and device id here after passing them through Utilities.xor, and
     * it checks the hash in the reply.
     */
    @FormUrlEncoded
    @POST("shared.php")
    Call<VerificationResponse> keyStatus(@Field(value = "keystatus") String keyStatus,
                                         @Field(value = "key") String key,
                                         @Field(value = "mac") String androidID,
                                         @Field("labelid") String labelId,
                                         @Field("android") String android);

    /**
     * Returns the activation date, license count and duration, which Communicator merges into the
     * stored active option.
     */
    @FormUrlEncoded
    @POST("shared.php")
    Call<KeyDetailsResponse> keyDetails(@Field(value = "keydetails") String keyDetails,
                                        @Field(value = "key") String key,
                                        @Field(value = "mac") String androidID,
                                        @Field("labelid") String labelId,
                                        @Field("android") String android);

    /**
     * Unlike the shared.php calls, labelid is an int here, and machineid carries the device id and
     * the install id joined by a colon.
     */
    @FormUrlEncoded
    @POST("appinstallation.php")
    Call<InstallationResponse> registerInstallation(@Field(value = "mark") int mark,
                                                    @Field(value = "machineid") String installId,
                                                    @Field(value = "appver") String appVersion,
                                                    @Field(value = "labelid") int labelId,
                                                    @Field(value = "mac") String mac,
                                                    @Field(value = "isinstall") int isInstall,
                                                    @Field(value = "isolang") String isoLanguage,
                                                    @Field(value = "langstr") String langString);

}
