/*
 * Wraps SQLiteOpenHelper for one versioned SQLite file. getInstance caches a helper per
 * application context, and any open through createDataBase, openDataBase or the inherited getters
 * runs onCreate once, when the file does not yet exist. After that the schema stays as created,
 * because onUpgrade is empty and the version is fixed at 1.
 */
package com.dorlavik.dorlavik.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * The app's local database. onCreate builds the schema and the rows the code only ever updates
 * (device, app_info and security_code with id 1). close() may be called after every use: the next
 * getReadableDatabase/getWritableDatabase opens it again.
 */
public class DataBaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dorlavik.db";
    /**
     * Shared by getInstance and only changed inside that synchronized method.
     */
    private static DataBaseHelper instance;
    /**
     * Compared by reference in getInstance to tell one application instance from another.
     */
    private final Context application;

    public DataBaseHelper(Context context) {
        // Passing the application context keeps the helper from holding an activity. A schema
        // change needs a higher version here plus code in onUpgrade, since onCreate never runs on
        // an existing file.
        super(context.getApplicationContext(), DB_NAME, null, 1);
        application = context.getApplicationContext();
    }

    /** One shared helper per application (a test host starts a new application for each run). */
    public static synchronized DataBaseHelper getInstance(Context context) {
        if (instance == null || instance.application != context.getApplicationContext()) {
            instance = new DataBaseHelper(context);
        }
        return instance;
    }

    /**
     * Creates the database with its schema and seed rows on first use; an existing one is kept.
     */
    public void createDataBase() throws IOException {
        // getWritableDatabase is what triggers onCreate on first use; this body throws no
        // IOException itself.
        getWritableDatabase();
    }

    public void openDataBase() {
        getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY, session_id TEXT, cloud_messaging_id TEXT)");
        db.execSQL("CREATE TABLE app_info (id INTEGER PRIMARY KEY, merchant_id TEXT, have_kyc INTEGER, org_type TEXT,"
                + " have_member_withdraw INTEGER, have_member_balance_transfer INTEGER, have_merchant_pay_qr INTEGER,"
                + " have_registration_approval INTEGER, min_topup INTEGER, min_withdraw INTEGER, have_referral_code INTEGER,"
                + " have_referral_percent INTEGER, have_point INTEGER, have_online_payment INTEGER,"
                + " have_membership_group TEXT, currency_label TEXT, request_publish TEXT, font_url TEXT)");
        // key is quoted so the SQL keyword KEY is read as a column name.
        db.execSQL("CREATE TABLE security_code (id INTEGER PRIMARY KEY, \"key\" TEXT, security_code TEXT)");
        db.execSQL("CREATE TABLE member (id INTEGER PRIMARY KEY AUTOINCREMENT, member_id TEXT, name TEXT, phone TEXT,"
                + " phone_code TEXT, email TEXT, gender TEXT, picture TEXT, qrcode_link TEXT, status_kyc TEXT,"
                + " date_expired TEXT, code TEXT, date_of_birth TEXT, type_login TEXT, membership_group TEXT,"
                + " email_verified TEXT, phone_verified TEXT, first_login TEXT, finger_enable TEXT)");
        db.execSQL("CREATE TABLE topup (id INTEGER PRIMARY KEY AUTOINCREMENT, nominal TEXT, bank_id TEXT, bank_name TEXT,"
                + " bank_account TEXT, bank_account_holder TEXT, topup_code TEXT, status TEXT)");
        db.execSQL("CREATE TABLE pushnotif_queue (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, message TEXT, status INTEGER DEFAULT 1)");
        db.execSQL("CREATE TABLE welcome_screen (id INTEGER PRIMARY KEY AUTOINCREMENT, skip INTEGER)");
        db.execSQL("CREATE TABLE available_languages (id INTEGER PRIMARY KEY, language TEXT, country TEXT)");

        // One ContentValues serves two tables: first holding only id 1 for security_code, then
        // with session_id and cloud_messaging_id added for device. The order matters, since
        // device's columns would make the security_code insert fail, and SQLiteDatabase.insert
        // reports such a failure by returning -1 instead of throwing.
        ContentValues row = new ContentValues();
        row.put("id", 1);
        db.insert("security_code", null, row);
        row.put("session_id", "");
        row.put("cloud_messaging_id", "");
        db.insert("device", null, row);
        // A fresh set, so the device columns are not carried into app_info.
        row = new ContentValues();
        row.put("id", 1);
        row.put("merchant_id", "0");
        row.put("org_type", "");
        row.put("have_membership_group", "0");
        db.insert("app_info", null, row);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
