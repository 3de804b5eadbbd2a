/*
 * Holds one server reply, parsed by Gson from the JSON fields status, secondssincetrialstart,
 * code, expiration and hash. Its accessors are used throughout the activation flow.
 */
package org.chromium.shielddata.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class VerificationResponse {
    @SerializedName("status")
    int status;
    @SerializedName("secondssincetrialstart")
    long secSinceFirstRun;
    @SerializedName("code")
    int code;
    @SerializedName("expiration")
    String expiration;
    @SerializedName("hash")
    String hash;

    public VerificationResponse(int status, long secSinceFirstRun, int code, String expiration, String hash) {
        this.status = status;
        this.secSinceFirstRun = secSinceFirstRun;
        this.code = code;
        this.expiration = expiration;
        this.hash = hash;
    }

    public boolean isRegistered() {
        // Status 0 means registered; any other value counts as not registered.
        return status == 0;
    }

    public long getSecSinceFirstRun() {
        return secSinceFirstRun;
    }

    public void setSecSinceFirstRun(long secSinceFirstRun) {
        this.secSinceFirstRun = secSinceFirstRun;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Expiration arrives as a string. A null or empty value reads as 0, and any other value must
     * parse as a long or parseLong throws.
     */
    public long getExpiration() {
        if (!TextUtils.isEmpty(expiration)) {
            return Long.parseLong(expiration);
        }
        return 0;
    }

    public void setExpiration(long expiration) {
        // Zero is stored as an empty string, so it reads back as 0; 1700 is stored as "1700".
        if (expiration == 0) {
            this.expiration = "";
        } else {
            this.expiration = String.valueOf(expiration);
        }
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }
}
