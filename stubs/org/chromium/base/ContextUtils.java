// Stand-in for org.chromium.base.ContextUtils of the browser's base library, which no registry
// serves: it keeps the application context that the host hands in at start-up.
package org.chromium.base;

import android.content.Context;

public class ContextUtils {
    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void initApplicationContext(Context appContext) {
        sApplicationContext = appContext;
    }
}
