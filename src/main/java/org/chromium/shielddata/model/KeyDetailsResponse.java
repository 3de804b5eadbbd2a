/*
 * Gson model of the key-details answer, mapping the lowercase JSON names activationdate,
 * numlicenses and duration onto fields that only have getters.
 */
package org.chromium.shielddata.model;

import com.google.gson.annotations.SerializedName;

public class KeyDetailsResponse {
    @SerializedName("activationdate")
    long activationDate;
    @SerializedName("numlicenses")
    int numberOfLicenses;
    @SerializedName("duration")
    int duration;

    public long getActivationDate() {
        return activationDate;
    }

    public int getNumberOfLicenses() {
        return numberOfLicenses;
    }

    public int getDuration() {
        return duration;
    }
}
