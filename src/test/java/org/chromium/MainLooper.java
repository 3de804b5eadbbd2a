/*
 * Test helper that runs the Robolectric main looper in 20 ms steps until a condition holds, and
 * fails after about ten seconds.
 */
package org.chromium;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper, where Retrofit's callbacks come, until the condition holds. */
public class MainLooper {
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The condition is checked once more here, so one that turns true during the last idle
        // still passes.
        assertTrue("timed out on the main looper", condition.getAsBoolean());
    }
}
