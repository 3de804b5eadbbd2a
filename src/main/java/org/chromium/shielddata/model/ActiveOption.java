/*
 * Mutable holder for one activation state: the active option as one of the four constants, days
 * left, seconds since first run, activation date text and licence count.
 */
package org.chromium.shielddata.model;

public class ActiveOption {
    // 0 stands for an option that is not set yet, so none of these is 0.
    public static final int ACTIVATION_OPTION_NONE = 1;
    public static final int ACTIVATION_OPTION_TRIAL = 2;
    public static final int ACTIVATION_OPTION_CODE = 3;
    public static final int ACTIVATION_OPTION_SUBSCRIPTION = 4;

    /**
     * Holds one of the ACTIVATION_OPTION_ constants once set; a new instance holds 0, the unset
     * value that no constant uses.
     */
    private int option;
    /**
     * For a fresh trial the repository test expects 7 here, and the same count is saved as
     * current_active_months_left.
     */
    private int daysLeft;
    private long secondsSinceFirstRun;
    private String activationDate;
    private int numLicenses;

    public int getOption() {
        return option;
    }

    public void setOption(int option) {
        this.option = option;
    }

    public int getDaysLeft() {
        return daysLeft;
    }

    public void setDaysLeft(int daysLeft) {
        this.daysLeft = daysLeft;
    }

    public void setSecondsSinceFirstRun(long secondsSinceFirstRun) {
        this.secondsSinceFirstRun = secondsSinceFirstRun;
    }

    public String getActivationDate() {
        return activationDate;
    }

    public void setActivationDate(String activationDate) {
        this.activationDate = activationDate;
    }

    public int getNumLicenses() {
        return numLicenses;
    }

    public void setNumLicenses(int numLicenses) {
        this.numLicenses = numLicenses;
    }
}
