package com.galvera.personal;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

/** Reads the phone's SMS store with the columns the history screens and readers use. */
final class SmsStore {
  private static final String[] COLUMNS = {
    Telephony.Sms._ID, Telephony.Sms.DATE, Telephony.Sms.ADDRESS, Telephony.Sms.BODY,
    Telephony.Sms.TYPE, Telephony.Sms.SUBSCRIPTION_ID
  };

  private SmsStore() {}

  /** Needs READ_SMS; the provider may return null. */
  static Cursor query(Context context, String selection, String[] args, String sortOrder) {
    return context.getContentResolver().query(Telephony.Sms.CONTENT_URI, COLUMNS, selection, args, sortOrder);
  }
}
