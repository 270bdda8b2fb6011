// Stands in for the phone's SMS store (Telephony.Sms.CONTENT_URI, authority "sms"): an in-memory
// SQLite table with the columns the app reads, answering content://sms queries and inserts.
package com.galvera.personal.stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.Telephony;

public final class SmsProvider extends ContentProvider {
  private SQLiteDatabase db;

  @Override public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, address TEXT,"
        + " body TEXT, type INTEGER, sub_id INTEGER DEFAULT -1)");
    return true;
  }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
    // As on a phone, reading needs READ_SMS.
    if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      throw new SecurityException("Permission Denial: reading SMS requires " + Manifest.permission.READ_SMS);
    }
    return db.query("sms", projection, selection, args, null, null, sortOrder);
  }

  /** The phone host stores each incoming message here, as the phone's radio side does. */
  @Override public Uri insert(Uri uri, ContentValues values) {
    return ContentUris.withAppendedId(Telephony.Sms.CONTENT_URI, db.insert("sms", null, values));
  }

  /** Nothing here changes or removes stored messages. */
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }

  @Override public int delete(Uri uri, String selection, String[] args) {
    return 0;
  }

  @Override public String getType(Uri uri) {
    return null;
  }

  /** The phone host closes the store when it quits. */
  @Override public void shutdown() {
    db.close();
  }
}
