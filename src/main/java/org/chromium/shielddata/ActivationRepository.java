/*
 * Contract for activation: initializeEngine takes a callback that declares no methods, and
 * getActivationState delivers its ActiveOption through onStatusChecked rather than returning it.
 */
package org.chromium.shielddata;

import org.chromium.shielddata.model.ActiveOption;

public interface ActivationRepository {

    void initializeEngine(EngineInitializationCallback engineInitializationCallback);

    void getActivationState(ApplicationActivationCallback activationCallback);

    interface EngineInitializationCallback {
    }

    interface ApplicationActivationCallback {
        void onStatusChecked(ActiveOption activeOption);
    }
}
