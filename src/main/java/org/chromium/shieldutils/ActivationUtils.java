package org.chromium.shieldutils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;

import org.chromium.base.ContextUtils;
import org.chromium.shielddata.model.ActiveOption;
import org.chromium.shieldreceiver.TrialExpiredAlarmReceiver;

public class ActivationUtils {

    private static final String TAG = "ActivationUtils";

    private static final String MIME_TYPE = "text/plain";

    private final static String ANDROID_ID_FILE_NAME = "id";
    private final static String KEY_FILE_NAME = "key";
    private final static String LANG_FILE_NAME = "lang";

    public static void setTrialExpiredAlarm(boolean set) {

        Context context = ContextUtils.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);

        boolean isSet = prefs.getBoolean("trial_expired_alarm_set", false);

        AlarmManager alarm = (AlarmManager)ContextUtils.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ContextUtils.getApplicationContext(), TrialExpiredAlarmReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                ContextUtils.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (set && !isSet) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());

            if (alarm != null) {
                alarm.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        60 * 60 * 24 * 7 * 1000, pendingIntent);
                Log.e(TAG, "setTrialExpiredAlarm: set");

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("trial_expired_alarm_set", true);
                editor.apply();
            } else {
                Log.e(TAG, "setTrialExpiredAlarm: alarm == null");
            }
        } else {
            if (alarm != null) {
                alarm.cancel(pendingIntent);
                Log.e(TAG, "setTrialExpiredAlarm: unset");
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("trial_expired_alarm_set", false);
                editor.apply();
            } else {
                Log.e(TAG, "setTrialExpiredAlarm: alarm == null");
            }
        }
    }

    public static void saveActivationOption(ActiveOption option) {

        Context context = ContextUtils.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);
        int activeOption = prefs.getInt("current_active_option", ActiveOption.ACTIVATION_OPTION_NONE);

        Log.i("MOJ_DEBUG: ", "|ActivationUtils| active option: " + activeOption);

        if (activeOption != ActiveOption.ACTIVATION_OPTION_SUBSCRIPTION) {
            SharedPreferences.Editor editor = prefs.edit();

            editor.putInt("current_active_option", option.getOption());
            editor.putInt("current_active_months_left", option.getDaysLeft());
            editor.putString("current_active_activation_date", option.getActivationDate());
            editor.putInt("current_active_max_devices", option.getNumLicenses());
            editor.commit();
        }
    }

    public static boolean isAppAvailable(Context context, String packageName)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            pm.getApplicationInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return false;
        }
    }
    public static ActiveOption getActivationOption() {
        ActiveOption option = new ActiveOption();

        Context context = ContextUtils.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("shield_prefs", Context.MODE_PRIVATE);

        option.setOption(prefs.getInt("current_active_option", ActiveOption.ACTIVATION_OPTION_NONE));
        option.setDaysLeft(prefs.getInt("current_active_months_left", 0));
        option.setActivationDate(prefs.getString("current_active_activation_date", ""));
        option.setNumLicenses(prefs.getInt("current_active_max_devices", 0));

        boolean cyberIsPro = prefs.getBoolean("cyber_is_pro", false);
        if (cyberIsPro)
            option.setOption(ActiveOption.ACTIVATION_OPTION_CODE);

        option.setOption(ActiveOption.ACTIVATION_OPTION_CODE);
        return option;
    }

    public static void saveAndroidID(String id) {
        try {
            saveFileWithMediaStoreApi(ANDROID_ID_FILE_NAME, AESUtilities.encrypt(id));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getAndroidIDFile() {
        return getHiddenDir() + "/" + ANDROID_ID_FILE_NAME + ".txt";
    }

    public static String getAndroidID() {
        String id = "";

        File idFile = new File(getAndroidIDFile());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && idFile.exists()) {
            Log.e(TAG, "getAndroidID: reading from file");

            try {

                InputStream inputStream;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && preRLocationExists()) {
                    Uri uri = findUri(ContextUtils.getApplicationContext(), getSavedHiddenFolderUri(), ANDROID_ID_FILE_NAME);
                    inputStream = ContextUtils.getApplicationContext().getContentResolver().openInputStream(uri);
                } else {
                    inputStream = new FileInputStream(idFile);
                }

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }

                inputStream.close();
                id = sb.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }

            String decryptedID = null;
            try {
                decryptedID = AESUtilities.decrypt(id);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return decryptedID;
        } else {
            Log.e(TAG, "getAndroidID: reading from settings");
            return Settings.Secure.getString(ContextUtils.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static void saveKey(String key) {
        try {
            SharedPreferences.Editor editor = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).edit();
            editor.putString("active_code", key);
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getKeyFile() {
        return getHiddenDir() + "/" + KEY_FILE_NAME + ".txt";
    }

    public static String getKey() {

        String code = ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE).getString("active_code", "");

        if (!code.isEmpty()) {
            return code;
        }

        try {

            InputStream inputStream;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && preRLocationExists()) {
                Uri uri = findUri(ContextUtils.getApplicationContext(), getSavedHiddenFolderUri(), KEY_FILE_NAME);
                inputStream = ContextUtils.getApplicationContext().getContentResolver().openInputStream(uri);
            } else {
                inputStream = new FileInputStream(getKeyFile());
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            inputStream.close();
            code = sb.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }

        String decryptedKey = null;
        try {
            decryptedKey = AESUtilities.decrypt(code);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedKey;
    }

    private static String getLanguageFile() {
        return getHiddenDir() + "/" + LANG_FILE_NAME + ".txt";
    }

    public static String getLanguage() {

        String lang_code = "";
        try {

            InputStream inputStream;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && preRLocationExists()) {
                Uri uri = findUri(ContextUtils.getApplicationContext(), getSavedHiddenFolderUri(), LANG_FILE_NAME);
                inputStream = ContextUtils.getApplicationContext().getContentResolver().openInputStream(uri);
            } else {
                inputStream = new FileInputStream(getLanguageFile());
            }

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            inputStream.close();
            lang_code = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return lang_code;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static Uri findUri(Context context, Uri treeUri, String fileName) {
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, treeUri);
        if(documentFile!=null){
            DocumentFile existingFile = documentFile .findFile(fileName + ".txt");
            return existingFile.getUri();
        }
        return null;
    }

    public static void saveHiddenFolderUri(Uri uri) {
        ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE)
                .edit().putString("hidden_folder_uri", uri.toString()).apply();
    }

    public static Uri getSavedHiddenFolderUri() {
        return Uri.parse(ContextUtils.getApplicationContext().getSharedPreferences("shield_prefs", Context.MODE_PRIVATE)
                .getString("hidden_folder_uri",""));
    }

    public static boolean preRLocationExists() {
        String dirName = ".idseal.protec";
        String elcarmenDirPath
                = Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/" + dirName;
        File elcarmenDir = new File(elcarmenDirPath);

        return elcarmenDir.exists();
    }

    public static String getHiddenDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath()
                + "/" + "_.idseal.protec";
    }

    public static void saveFileWithMediaStoreApi(String fileName, String content) {

        try {
            OutputStream outputStream;
            File file = new File(getHiddenDir() + "/" + fileName + ".txt");
            if (!file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.Files.FileColumns.MIME_TYPE, MIME_TYPE);
                values.put(MediaStore.Files.FileColumns.RELATIVE_PATH, Environment.DIRECTORY_DOCUMENTS + "/" + "_.idseal.protec");

                Uri uri = ContextUtils.getApplicationContext().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
                outputStream = ContextUtils.getApplicationContext().getContentResolver().openOutputStream(uri);
            } else {
                outputStream = new FileOutputStream(file);
            }

            outputStream.write(content.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
