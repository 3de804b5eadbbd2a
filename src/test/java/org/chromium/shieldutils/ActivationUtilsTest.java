/*
 * Covers ActivationUtils under Robolectric: package lookup, scheduling and cancelling the weekly
 * trial-expired alarm, and storage of the device id, licence key and language. The file tests
 * write into getHiddenDir through hiddenFile and read back through ActivationUtils, so they rely
 * on that directory giving the same path each time. One test checks where a new id file is
 * registered when none exists.
 */
package org.chromium.shieldutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.chromium.base.ContextUtils;
import org.chromium.shieldreceiver.TrialExpiredAlarmReceiver;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivationUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() {
        ContextUtils.initApplicationContext(context);
    }

    @Test
    public void isAppAvailableFindsOnlyInstalledPackages() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        // Robolectric's package manager knows only the packages installed here, so the missing
        // name has nothing to match.
        shadowOf(context.getPackageManager()).installPackage(info);

        assertTrue(ActivationUtils.isAppAvailable(context, "com.example.installed"));
        assertFalse(ActivationUtils.isAppAvailable(context, "com.example.missing"));
    }

    @Test
    public void trialExpiredAlarmRepeatsWeeklyAndToasts() throws Exception {
        // Besides scheduling, the call is expected to set trial_expired_alarm_set, asserted below.
        ActivationUtils.setTrialExpiredAlarm(true);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 7 × 24 × 60 × 60 × 1000 = 604800000 ms, one week between repeats.
        assertEquals(7L * 24 * 60 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(TrialExpiredAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertTrue(prefs.getBoolean("trial_expired_alarm_set", false));

        // Sending the PendingIntent posts the broadcast, and the receiver runs only when the next
        // line idles the main looper.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The English text of R.string.trial_expired, which TrialExpiredAlarmReceiver shows.
        assertEquals("Your trial period has expired", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trialExpiredAlarmUnsetCancelsIt() {
        ActivationUtils.setTrialExpiredAlarm(true);
        // getBoolean's default of true below means a flag that was never written fails the assert
        // instead of passing.
        ActivationUtils.setTrialExpiredAlarm(false);

        assertEquals(0, shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
        assertFalse(prefs.getBoolean("trial_expired_alarm_set", true));
    }

    private static File hiddenFile(String name, String content) throws Exception {
        // Files are named name.txt inside the hidden directory; mkdirs creates it first, because
        // Files.write does not create parent folders.
        File file = new File(ActivationUtils.getHiddenDir(), name + ".txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void androidIdIsKeptEncryptedInExistingFile() throws Exception {
        // With an empty id.txt already present, saveAndroidID is expected to write into this file
        // rather than insert through MediaStore as the next test does.
        File file = hiddenFile("id", "");

        ActivationUtils.saveAndroidID("device-42");

        assertEquals(file.getAbsolutePath(), ActivationUtils.getAndroidIDFile());
        // The plain id must not appear in the file, yet getAndroidID must return it, so the value
        // has to decrypt back.
        assertFalse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("device-42"));
        assertEquals("device-42", ActivationUtils.getAndroidID());
    }

    @Test
    public void newAndroidIdFileGoesThroughMediaStore() {
        // With no id file present, the save is expected to make exactly one MediaStore insert.
        ActivationUtils.saveAndroidID("device-42");

        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(context.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        ContentValues values = inserts.get(0).getContentValues();
        assertEquals("id", values.getAsString(MediaStore.Files.FileColumns.DISPLAY_NAME));
        // The relative path places the file in the same Documents folder that getHiddenDir
        // returns, as the last assert checks.
        assertEquals(Environment.DIRECTORY_DOCUMENTS + "/_.idseal.protec",
                values.getAsString(MediaStore.Files.FileColumns.RELATIVE_PATH));
        assertEquals(new File(ActivationUtils.getHiddenDir()),
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "_.idseal.protec"));
    }

    @Test
    public void keyComesFromPrefsElseFromEncryptedFile() throws Exception {
        // The file holds AESUtilities.encrypt output, so getKey has to decrypt it when prefs hold
        // no key.
        hiddenFile("key", AESUtilities.encrypt("FILE-KEY"));
        assertEquals("FILE-KEY", ActivationUtils.getKey());

        // After saveKey the prefs value wins, although the key file is still there.
        ActivationUtils.saveKey("PREFS-KEY");
        assertEquals("PREFS-KEY", ActivationUtils.getKey());
    }

    @Test
    public void languageIsReadFromLangFile() throws Exception {
        // lang.txt is written as plain text, not encrypted like the id and key files.
        hiddenFile("lang", "de");

        assertEquals("de", ActivationUtils.getLanguage());
    }
}
