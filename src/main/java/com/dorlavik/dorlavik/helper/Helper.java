/*
 * Gathers app-wide helpers around a Context: readers of the row with id 1 in local SQLite tables
 * such as device, member, app_info and security_code, readers of settings cached with Hawk, and
 * small utilities for notifications, random codes, Base64, dates and the soft keyboard. Each
 * SQLite reader opens the DataBaseHelper from getInstance, stores a readable handle in the db
 * field, runs its query and reads the first row. It then closes the cursor and the helper before
 * returning. Hawk readers return null, or a fixed default, when their key is absent. Most database
 * flags are true only when their column holds 1.
 */
package com.dorlavik.dorlavik.helper;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.orhanobut.hawk.Hawk;
import com.dorlavik.dorlavik.ConfigApp;
import com.dorlavik.dorlavik.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * Each instance keeps the Context it was built with, which it uses for system services, resources
 * and the app's external files directory.
 */
public class Helper {
    Context context;
    /**
     * Comes from DataBaseHelper.getInstance in the constructor. Every database reader below opens
     * it at the start and closes it before returning.
     */
    DataBaseHelper dbHelper;
    /**
     * These two hosts are public, static and not final, so any class can read or reassign them.
     */
    public static String url_server_development = "staging.backend.example/";
    public static String url_server_production = "prod.backend.example/";
    public Helper(Context ctx)
    {
        context = ctx;
        dbHelper = DataBaseHelper.getInstance(ctx);
    }
    /**
     * Matches by fully qualified class name against the component class of each running service;
     * Integer.MAX_VALUE asks for the whole list. Since Android 8 the platform returns only the
     * calling app's own services here.
     */
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * Handle reassigned by every database reader, so it always holds the handle from the most
     * recent call on this instance.
     */
    SQLiteDatabase db;
    /**
     * Returns "" when the device table has no row with id 1, and null when that row's session_id
     * column is NULL. The catch only rethrows, so callers see the original SQLException.
     */
    public String getSessionId()
    {
        String session_id = "";
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM device where id='1'", null);
            int recordCount = cur.getCount();
            // The count check and moveToFirst both guard an empty result, leaving the default
            // value in place.
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    session_id = cur.getString(cur.getColumnIndex("session_id"));
                }
            }
            cur.close();
            dbHelper.close();
            return session_id;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads the same device row as getSessionId, but the cloud_messaging_id column; the defaults
     * are the same, "" for no row and null for a NULL column.
     */
    public String getCloudMessagingId()
    {
        String cloud_id = "";
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM device where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    cloud_id = cur.getString(cur.getColumnIndex("cloud_messaging_id"));
                }
            }
            cur.close();
            dbHelper.close();
            return cloud_id;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Returns null when there is no member row with id 1; otherwise a 14-element array in fixed
     * order, from member_id at index 0 to membership_group at index 13. Callers read it by
     * position, so a new column must be appended at the end or every later index shifts.
     */
    public String[] getUserData()
    {
        String[] data = null;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM member where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    data = new String[]{
                            cur.getString(cur.getColumnIndex("member_id")),
                            cur.getString(cur.getColumnIndex("name")),
                            cur.getString(cur.getColumnIndex("phone")),
                            cur.getString(cur.getColumnIndex("email")),
                            cur.getString(cur.getColumnIndex("gender")),
                            cur.getString(cur.getColumnIndex("picture")),
                            cur.getString(cur.getColumnIndex("qrcode_link")),
                            cur.getString(cur.getColumnIndex("status_kyc")),
                            cur.getString(cur.getColumnIndex("date_expired")),
                            cur.getString(cur.getColumnIndex("code")),
                            cur.getString(cur.getColumnIndex("date_of_birth")),
                            cur.getString(cur.getColumnIndex("phone_code")),
                            cur.getString(cur.getColumnIndex("type_login")),
                            cur.getString(cur.getColumnIndex("membership_group"))
                    };
                }
            }
            cur.close();
            dbHelper.close();
            return data;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Only the row count matters: any row in welcome_screen, whatever it holds, gives true, and an
     * empty table gives false.
     */
    public Boolean isWelcomeSkipped()
    {
        Boolean pass_welcome = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM welcome_screen", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                pass_welcome = true;
            }
            cur.close();
            dbHelper.close();
            return pass_welcome;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Only the text "1" counts as verified; "0", "true" or any other value gives false, the same
     * as a missing member row.
     */
    public Boolean isMemberEmailVerified()
    {
        Boolean is_member_verified = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM member where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    // A null email_verified value gives false.
                    is_member_verified = "1".equalsIgnoreCase(cur.getString(cur.getColumnIndex("email_verified"))) ? true : false;
                }
            }
            cur.close();
            dbHelper.close();
            return is_member_verified;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads the app_info table in SQLite, not the Hawk map that is also keyed app_info. The two
     * are separate stores and can disagree.
     */
    public Boolean isHaveMembershipGroup()
    {
        Boolean is_membership_group = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    is_membership_group = "1".equalsIgnoreCase(cur.getString(cur.getColumnIndex("have_membership_group"))) ? true : false;
                }
            }
            cur.close();
            dbHelper.close();
            return is_membership_group;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads the first_login column of the member row. It is unrelated to isFirstTime, which only
     * checks whether a Hawk key exists.
     */
    public Boolean isFirstLogin()
    {
        Boolean is_logged = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM member where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    is_logged = "1".equalsIgnoreCase(cur.getString(cur.getColumnIndex("first_login"))) ? true : false;
                }
            }
            cur.close();
            dbHelper.close();
            return is_logged;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Same pattern as isMemberEmailVerified, on the phone_verified column: only "1" gives true.
     */
    public Boolean isPhonelVerified()
    {
        Boolean is_phone_verified = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM member where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    is_phone_verified = "1".equalsIgnoreCase(cur.getString(cur.getColumnIndex("phone_verified"))) ? true : false;
                }
            }
            cur.close();
            dbHelper.close();
            return is_phone_verified;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Hawk keeps app_info as a String-to-String HashMap; the cast is unchecked. A null result
     * means either the map is absent or it lacks have_sms, and callers cannot tell which.
     */
    public String haveSms()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("have_sms");
        } else {
            return null;
        }
    }
    /**
     * Returns google_app_id from the Hawk app_info map, or null when the map or the key is absent.
     */
    public String getGoogleAppid()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("google_app_id");
        } else {
            return null;
        }
    }
    /**
     * Returns the google_login_android value from the Hawk map as text, not as a Boolean, so
     * callers compare it themselves.
     */
    public String isEnableGoogleLogin()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("google_login_android");
        } else {
            return null;
        }
    }
    /**
     * Reads the member row's finger_enable column; only "1" gives true.
     */
    public Boolean isFingerEnabled()
    {
        Boolean is_enable_finger = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM member where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    is_enable_finger = "1".equalsIgnoreCase(cur.getString(cur.getColumnIndex("finger_enable"))) ? true : false;
                }
            }
            cur.close();
            dbHelper.close();
            return is_enable_finger;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * The prefix is 8 date digits, an underscore and 6 time digits, formatted in the default
     * locale. createTempFile appends its own random digits, so two calls in the same second still
     * get different names. An IOException is printed and null is returned. A null storage
     * directory makes createTempFile fall back to the default temporary directory.
     */
    public File createFileForPhoto()
    {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = null;
        try {
            imageFile = File.createTempFile(timeStamp, ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return imageFile;
    }
    /**
     * Calendar.MONTH counts from zero, so one is added; no part is padded. For the fifth of March
     * the result has month part 3 and day part 5.
     */
    public String getDateNow()
    {
        // Calendar.getInstance uses the default time zone and locale, so the date is the device's
        // local date.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DAY_OF_MONTH);
        String date_now = year+"-"+month+"-"+day;
        return date_now;
    }
    /**
     * Deletes every row of member and topup with a writable handle, then sets their
     * sqlite_sequence counters to 0, so the next AUTOINCREMENT insert gets id 1. That matters
     * because every member reader here looks for the row with id 1.
     */
    public void forceDeleteUserData()
    {
        Log.d(ConfigApp.application_tag, "Delete User data");
        dbHelper.openDataBase();
        db = dbHelper.getWritableDatabase();
        db.delete("member", null, null);
        db.delete("topup", null, null);
        ContentValues cv = new ContentValues();
        cv.put("seq", "0");
        db.update("sqlite_sequence", cv, "name='member'",null);
        ContentValues cv2 = new ContentValues();
        cv2.put("seq", "0");
        db.update("sqlite_sequence", cv2, "name='topup'",null);
        dbHelper.close();
    }
    /**
     * Builds lengthNumber characters, each chosen uniformly from the ten digits with SecureRandom.
     * A length of 0 or less returns "". A length of 4 gives something like "0731", where leading
     * zeros are kept because the result is text.
     */
    public String generateRandomString(int lengthNumber)
    {
        String originalString = "1234567890";
        int i = lengthNumber;
        char[] stringArray = originalString.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();
        while(i>0) {
            char c = stringArray[r.nextInt(stringArray.length)];
            sb.append(c);
            i--;
        }
        return sb.toString();
    }
    /**
     * Always 10 characters, each chosen uniformly with SecureRandom from 62 symbols: digits and
     * upper- and lower-case letters.
     */
    public String generateRandomString2()
    {
        String originalString = "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        int i = 10;
        char[] stringArray = originalString.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random r = new SecureRandom();
        while(i>0) {
            char c = stringArray[r.nextInt(stringArray.length)];
            sb.append(c);
            i--;
        }
        return sb.toString();
    }
    /**
     * The id falls in 0 to 99999 and repeats every 100000 milliseconds. A later notification that
     * lands on the same id replaces the earlier one still showing. Integer.valueOf accepts leading
     * zeros, so a time ending in 00042 gives id 42. No content intent is set, unlike
     * notifyUserWithIntent.
     */
    public void notifyUser(String notification_string)
    {
        Date date = new Date();
        String tm = String.valueOf(date.getTime());
        // last five digits of the current time serve as the notification id
        int noti_id = Integer.valueOf(tm.substring(tm.length() - 5));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_apk)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(notification_string)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notification_string));
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(noti_id, mBuilder.build());
    }
    /**
     * The string must be one or more groups of four characters from A-Z, a-z, 0-9, + and /, with
     * "=" or "==" allowed only at the end. "abcd" and "ab==" pass; "abc", "a===", "" and any text
     * with '-', '_' or a line break fail. A null argument throws NullPointerException from
     * matcher.
     */
    public Boolean is64BaseEncode(String encode64) {
        Pattern PATTERN = Pattern.compile ("(^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$)");
        if (PATTERN.matcher(encode64).find()) {
            return true;
        }
        return false;
    }
    /**
     * Input that fails is64BaseEncode returns "notsupported" without decoding. Decoded bytes that
     * are not valid UTF-8 are replaced with U+FFFD by the String constructor, not rejected. The
     * "error" branch only runs if the UTF-8 charset is unavailable.
     */
    public String decodeBase64(String encodedString) {
        if(is64BaseEncode(encodedString))
        {
            byte[] data = Base64.decode(encodedString, Base64.NO_WRAP);
            try {
                return new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return "error";
            }
        } else {
            return "notsupported";
        }
    }
    /**
     * NO_WRAP leaves out line breaks, so any non-empty input encodes to text that is64BaseEncode
     * accepts, and decodeBase64 returns the original. Empty input encodes to "", which
     * decodeBase64 answers with "notsupported".
     */
    public String convertToBase64(String valueToEncode)
    {
        byte[] data = new byte[0];
        try {
            data = valueToEncode.getBytes("UTF-8");
            String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
            return base64;
        } catch (UnsupportedEncodingException e) {
            return "error";
        }
    }
    /**
     * Reads the column with getInt, unlike the member flags that compare text to "1". A NULL
     * column reads as 0, so it gives false, as does a missing app_info row.
     */
    public Boolean isHavePoint()
    {
        Boolean is_havePoint = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_point = cur.getInt(cur.getColumnIndex("have_point"));
                    if(have_point == 1)
                    {
                        is_havePoint = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_havePoint;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Same pattern as isHavePoint, on have_online_payment: true only when it reads as 1.
     */
    public Boolean isHaveOnlinePayment()
    {
        Boolean is_havePayment = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_online_payment = cur.getInt(cur.getColumnIndex("have_online_payment"));
                    if(have_online_payment == 1)
                    {
                        is_havePayment = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_havePayment;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Same pattern, on have_kyc: true only when it reads as 1.
     */
    public Boolean isKYCEnable()
    {
        Boolean is_enableKYC = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_kyc = cur.getInt(cur.getColumnIndex("have_kyc"));
                    if(have_kyc == 1)
                    {
                        is_enableKYC = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_enableKYC;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads is_mango from the Hawk app_info map and compares it to "1" ignoring case. An absent
     * map gives false.
     */
    public Boolean isMango()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            if(data.get("is_mango").equalsIgnoreCase("1"))
            {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Only looks for a dot and never parses. "1.5", "." and "1.2.3" give true; "15", "1e5" and
     * null give false.
     */
    public boolean isDouble(String number)
    {
        boolean is_double = false;
        if (number != null)
        {
            if(number.contains("."))
            {
                is_double = true;
            }
        }
        return is_double;
    }
    /**
     * Returns app_minimum_version from the Hawk app_info map as stored text, or null.
     */
    public String getAppMinimumVersion()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("app_minimum_version");
        } else {
            return null;
        }
    }
    /**
     * Returns app_version from the same map, or null when the map or the key is absent.
     */
    public String getAppVersion()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("app_version");
        } else {
            return null;
        }
    }
    /**
     * Takes the language code from getLanguage and finds its row in available_languages with a
     * bound parameter. Returns 0 when no row matches. If getLanguage returns null, String.valueOf
     * turns it into the text "null", and that is what the query searches for. Only the first
     * matching row's id is used.
     */
    public int getLanguageId()
    {
        String device_language = getLanguage();
        int id = 0;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            String query = "SELECT * FROM available_languages where language=?";
            Cursor cur = db.rawQuery(query, new String[]{String.valueOf(device_language)});
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    id = Integer.parseInt(cur.getString(cur.getColumnIndex("id")));
                }
            }
            cur.close();
            dbHelper.close();
            return id;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Hawk stores "language" as a map, and the code is read from its own "language" key inside
     * that map.
     */
    public String getLanguage()
    {
        if (Hawk.get("language") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("language");
            return data.get("language");
        } else {
            return null;
        }
    }
    /**
     * Stored in Hawk as a plain String rather than inside a map; null when absent.
     */
    public String getLanguageLastUpdate()
    {
        if (Hawk.get("language_lastupdate") != null) {
            String data = (String) Hawk.get("language_lastupdate");
            return data;
        } else {
            return null;
        }
    }
    /**
     * Reads the top-level Hawk key font_url. getCustomFont reads a font_url inside the app_info
     * map instead, and the two can differ.
     */
    public String getFontUrl()
    {
        if (Hawk.get("font_url") != null) {
            String data = (String) Hawk.get("font_url");
            return data;
        } else {
            return null;
        }
    }
    public String getCustomFont()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("font_url");
        } else {
            return null;
        }
    }
    /**
     * Returns idAPIChat from the Hawk app_info map, or null.
     */
    public String getApiIdFreshChat()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("idAPIChat");
        } else {
            return null;
        }
    }
    /**
     * Returns keyAPIChat from the Hawk app_info map, or null.
     */
    public String getApiKeyFreshChat()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("keyAPIChat");
        } else {
            return null;
        }
    }
    /**
     * True as long as the Hawk key first_login has never been stored. Any stored value, even
     * false, makes this return false.
     */
    public Boolean isFirstTime()
    {
        if (Hawk.get("first_login") == null) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns currency_label from the Hawk app_info map, or null.
     */
    public String getCurrency()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("currency_label");
        } else {
            return null;
        }
    }
    /**
     * Returns null, not an empty array, when available_languages is empty. There is no ORDER BY,
     * so entries come in the order SQLite returns the rows. The loop runs once per row and
     * advances the cursor after each read.
     */
    public String[] getAvailableLanguageCode()
    {
        String[] data = null;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM available_languages", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    data = new String[cur.getCount()];
                    for(int i=0;i<cur.getCount();i++)
                    {
                        data[i] = cur.getString(cur.getColumnIndex("language"));
                        cur.moveToNext();
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return data;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Same table and loop as getAvailableLanguageCode, but an empty table gives an empty list
     * instead of null.
     */
    public ArrayList<String> getAvailableLanguage()
    {
        ArrayList<String> lang = new ArrayList<>();
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM available_languages", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    for(int i=0;i<cur.getCount();i++)
                    {
                        lang.add(cur.getString(cur.getColumnIndex("language")));
                        cur.moveToNext();
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return lang;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Despite reading available_languages, this collects the country column, one entry per row, in
     * the order the query returns them.
     */
    public ArrayList<String> getAvailableCountry()
    {
        ArrayList<String> country = new ArrayList<>();
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM available_languages", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    for(int i=0;i<cur.getCount();i++)
                    {
                        country.add(cur.getString(cur.getColumnIndex("country")));
                        cur.moveToNext();
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return country;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * The default here is "0" rather than "" when there is no app_info row; a NULL merchant_id
     * column still gives null.
     */
    public String getMerchantIdCLS()
    {
        String merchant_id_cls = "0";
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    merchant_id_cls = cur.getString(cur.getColumnIndex("merchant_id"));
                }
            }
            cur.close();
            dbHelper.close();
            return merchant_id_cls;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads have_member_withdraw with getInt; only 1 gives true.
     */
    public Boolean isWithdrawEnable()
    {
        Boolean is_withdrawEnable = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_withdraw = cur.getInt(cur.getColumnIndex("have_member_withdraw"));
                    if(have_withdraw == 1)
                    {
                        is_withdrawEnable = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_withdrawEnable;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Returns request_publish from the Hawk app_info map, or null.
     */
    public String getRequestPublish()
    {
        if (Hawk.get("app_info") != null) {
            HashMap<String, String> data = (HashMap<String, String>) Hawk.get("app_info");
            return data.get("request_publish");
        } else {
            return null;
        }
    }
    /**
     * Reads have_member_balance_transfer with getInt; only 1 gives true.
     */
    public Boolean isTransferEnable()
    {
        Boolean is_transferEnable = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_transfer = cur.getInt(cur.getColumnIndex("have_member_balance_transfer"));
                    if(have_transfer == 1)
                    {
                        is_transferEnable = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_transferEnable;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Returns 0 both when the app_info row is missing and when min_topup is NULL, so callers
     * cannot tell those apart from a stored 0.
     */
    public Integer getMinTopup()
    {
        Integer min_topup = 0;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    min_topup = cur.getInt(cur.getColumnIndex("min_topup"));
                }
            }
            cur.close();
            dbHelper.close();
            return min_topup;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Same as getMinTopup, on min_withdraw.
     */
    public Integer getMinWithDraw()
    {
        Integer min_withdraw = 0;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    min_withdraw = cur.getInt(cur.getColumnIndex("min_withdraw"));
                }
            }
            cur.close();
            dbHelper.close();
            return min_withdraw;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads have_merchant_pay_qr with getInt; only 1 gives true.
     */
    public Boolean isMerchantPayQR()
    {
        Boolean is_merchant_pay_qr = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_merchant_pay_qr = cur.getInt(cur.getColumnIndex("have_merchant_pay_qr"));
                    if(have_merchant_pay_qr == 1)
                    {
                        is_merchant_pay_qr = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_merchant_pay_qr;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads have_registration_approval with getInt; only 1 gives true.
     */
    public Boolean isRegistrationApproval()
    {
        Boolean is_registration_approval = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_registration_approval = cur.getInt(cur.getColumnIndex("have_registration_approval"));
                    if(have_registration_approval == 1)
                    {
                        is_registration_approval = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_registration_approval;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads have_referral_code with getInt; only 1 gives true.
     */
    public Boolean isReferralCode()
    {
        Boolean is_referral_code = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_referral_code = cur.getInt(cur.getColumnIndex("have_referral_code"));
                    if(have_referral_code == 1)
                    {
                        is_referral_code = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_referral_code;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads have_referral_percent with getInt; only 1 gives true.
     */
    public Boolean isReferralPercent()
    {
        Boolean is_referral_percent = false;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    int have_referral_percent = cur.getInt(cur.getColumnIndex("have_referral_percent"));
                    if(have_referral_percent == 1)
                    {
                        is_referral_percent = true;
                    }
                }
            }
            cur.close();
            dbHelper.close();
            return is_referral_percent;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Returns the org_type column of app_info row 1, "" when that row is missing.
     */
    public String getTypeMerchant()
    {
        String org_type = "";
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM app_info where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    org_type = cur.getString(cur.getColumnIndex("org_type"));
                }
            }
            cur.close();
            dbHelper.close();
            return org_type;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Defaults to "" when the security_code row is missing, while getSecurityKey on the same row
     * defaults to null.
     */
    public String getSecurityCode()
    {
        String securityCode = "";
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM security_code where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    securityCode = cur.getString(cur.getColumnIndex("security_code"));
                }
            }
            cur.close();
            dbHelper.close();
            return securityCode;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Reads the column named key from security_code row 1; null both when the row is missing and
     * when the column is NULL.
     */
    public String getSecurityKey()
    {
        String securityKey = null;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM security_code where id='1'", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                if (cur.moveToFirst()) {
                    securityKey = cur.getString(cur.getColumnIndex("key"));
                }
            }
            cur.close();
            dbHelper.close();
            return securityKey;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Counts pushnotif_queue rows whose status is 1 by loading them and taking the cursor's count;
     * 0 when none match.
     */
    public int getTotalPushNotification()
    {
        int total_push = 0;
        try {
            dbHelper.openDataBase();
            db = dbHelper.getReadableDatabase();
            Cursor cur = db.rawQuery("SELECT * FROM pushnotif_queue WHERE status = 1", null);
            int recordCount = cur.getCount();
            if (recordCount > 0) {
                total_push = recordCount;
            }
            cur.close();
            dbHelper.close();
            return total_push;
        } catch(SQLException mSQLException) {
            throw mSQLException;
        }
    }
    /**
     * Every call uses request code 0 with FLAG_UPDATE_CURRENT. Intents that compare equal by
     * action, data, type, component and categories therefore share one PendingIntent whose extras
     * are replaced by the newest call's. An older notification still showing then opens with the
     * newer extras. The id scheme is the same as in notifyUser.
     */
    public void notifyUserWithIntent(String notification_string, Intent resultIntent)
    {
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Date date = new Date();
        String tm = String.valueOf(date.getTime());
        int noti_id = Integer.valueOf(tm.substring(tm.length() - 5));
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.icon_apk)
                        .setContentTitle(context.getResources().getString(R.string.app_name))
                        .setContentText(notification_string)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(notification_string))
                        .setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        mNotifyMgr.notify(noti_id, mBuilder.build());
    }
    /**
     * Expects a two-digit month from "01" to "12" and returns a short Indonesian-style label.
     * Anything else, such as "3" or "13", gives "". An unpadded month from getDateNow, such as 3,
     * does not match, and a null argument throws NullPointerException.
     */
    public String getMonthInIndonesia(String month)
    {
        String textMonth = "";
        if(month.equalsIgnoreCase("01"))
        {
            textMonth = "Jan";
        } else if(month.equalsIgnoreCase("02"))
        {
            textMonth = "Feb";
        } else if(month.equalsIgnoreCase("03"))
        {
            textMonth = "Mar";
        } else if(month.equalsIgnoreCase("04"))
        {
            textMonth = "Apr";
        } else if(month.equalsIgnoreCase("05"))
        {
            textMonth = "Mei";
        } else if(month.equalsIgnoreCase("06"))
        {
            textMonth = "Jun";
        } else if(month.equalsIgnoreCase("07"))
        {
            textMonth = "Jul";
        } else if(month.equalsIgnoreCase("08"))
        {
            textMonth = "Agus";
        } else if(month.equalsIgnoreCase("09"))
        {
            textMonth = "Sept";
        } else if(month.equalsIgnoreCase("10"))
        {
            textMonth = "Okt";
        } else if(month.equalsIgnoreCase("11"))
        {
            textMonth = "Nov";
        } else if(month.equalsIgnoreCase("12"))
        {
            textMonth = "Des";
        }
        return textMonth;
    }
    /**
     * Falls back to 60000 when the key is absent. The stored value is unboxed by the (int) cast,
     * so it must have been saved as an Integer.
     */
    public int getTimerTransactionManual()
    {
        if (Hawk.get("timer_manual_transaction") != null) {
            int data = (int) Hawk.get("timer_manual_transaction");
            return data;
        } else {
            return 60000;
        }
    }
    /**
     * Hides the keyboard for the window that holds the given EditText; flags 0 means no extra hide
     * conditions.
     */
    public void dismissKeyboard(EditText edit_text_component)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit_text_component.getWindowToken(), 0);
    }
    /**
     * Returns "" for null or empty input, and also when parsing fails, after printing the stack
     * trace. Both formats use the default locale. parse reads from the start and may ignore
     * trailing text. With patternOld "MM-dd", patternNew "dd/MM" and input "03-05", the result is
     * "05/03".
     */
    public String getChangeDate(String patternOld, String patternNew, String targetDate)
    {
        if(targetDate == null || targetDate.isEmpty())
        {
            return "";
        }
        SimpleDateFormat format = new SimpleDateFormat(patternOld);
        SimpleDateFormat myFormat = new SimpleDateFormat(patternNew);
        Date date_navigation;
        String formatted_date = "";
        try {
            date_navigation = format.parse(targetDate);
            formatted_date = myFormat.format(date_navigation);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formatted_date;
    }
    /**
     * Despite the name, returns the stored status_confirm text, or null when absent, rather than a
     * Boolean.
     */
    public String isStatusConfirm()
    {
        if (Hawk.get("status_confirm") != null) {
            String data = (String) Hawk.get("status_confirm");
            return data;
        } else {
            return null;
        }
    }
}
