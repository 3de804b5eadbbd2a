package org.chromium.shieldutils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void isAppAvailableFindsOnlyInstalledPackages() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        shadowOf(context.getPackageManager()).installPackage(info);

        assertTrue(ActivationUtils.isAppAvailable(context, "com.example.installed"));
        assertFalse(ActivationUtils.isAppAvailable(context, "com.example.missing"));
    }
}
