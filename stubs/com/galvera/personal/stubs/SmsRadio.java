/*
 * Stands in for the phone's radio: an incoming SMS is stored in the SMS store and broadcast as
 * SMS_RECEIVED with the 3GPP SMS-DELIVER PDUs a network would send.
 */
package com.galvera.personal.stubs;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Arrays;

public final class SmsRadio {
  private static int reference;

  private SmsRadio() {}

  /** Stores the message (times in whole seconds, as PDUs carry them) and broadcasts it. */
  public static void receive(Context context, String sender, String text, int subscription) {
    long now = System.currentTimeMillis() / 1000 * 1000;
    store(context, sender, text, now, Telephony.Sms.MESSAGE_TYPE_INBOX, subscription);
    context.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
        .putExtra("pdus", pdus(sender, text, now)).putExtra("format", "3gpp")
        .putExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, subscription));
  }

  /** A message in the phone's SMS store, received (inbox) or sent. */
  public static void store(Context context, String address, String body, long date, int type, int subscription) {
    ContentValues row = new ContentValues();
    row.put("address", address);
    row.put("body", body);
    row.put("date", date);
    row.put("type", type);
    row.put("sub_id", subscription);
    context.getContentResolver().insert(Telephony.Sms.CONTENT_URI, row);
  }

  /** No SMSC address, UCS-2 text, a concatenation header when the text needs several parts. */
  private static Object[] pdus(String sender, String text, long millis) {
    byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
    int parts = body.length <= 140 ? 1 : (body.length + 133) / 134;
    reference = (reference + 1) & 255;
    ZonedDateTime time = Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC);
    int[] stamp = {time.getYear() % 100, time.getMonthValue(), time.getDayOfMonth(), time.getHour(), time.getMinute(), time.getSecond(), 0};
    Object[] pdus = new Object[parts];
    for (int part = 0; part < parts; part++) {
      ByteArrayOutputStream pdu = new ByteArrayOutputStream();
      pdu.write(0);
      // SMS-DELIVER, no more messages waiting, with a user data header when split.
      pdu.write(parts > 1 ? 0x44 : 0x04);
      if (sender.matches("\\+?[0-9]+")) {
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(sender.startsWith("+") ? 0x91 : 0x81);
        for (int at = 0; at < digits.length(); at += 2) {
          pdu.write((at + 1 < digits.length() ? digits.charAt(at + 1) - '0' : 0xF) << 4 | (digits.charAt(at) - '0'));
        }
      } else {
        // An alphanumeric sender: GSM 7-bit characters packed into octets.
        byte[] packed = new byte[(sender.length() * 7 + 7) / 8];
        for (int at = 0; at < sender.length(); at++) {
          int bit = at * 7;
          int value = sender.charAt(at) & 0x7F;
          packed[bit / 8] |= (byte) (value << (bit % 8));
          if (bit % 8 > 1) packed[bit / 8 + 1] |= (byte) (value >> (8 - bit % 8));
        }
        pdu.write((sender.length() * 7 + 3) / 4);
        pdu.write(0xD0);
        pdu.write(packed, 0, packed.length);
      }
      pdu.write(0);
      pdu.write(0x08);
      for (int value : stamp) pdu.write((value % 10) << 4 | value / 10);
      byte[] chunk = Arrays.copyOfRange(body, part * 134, Math.min(body.length, parts > 1 ? (part + 1) * 134 : body.length));
      if (parts > 1) {
        pdu.write(chunk.length + 6);
        pdu.write(new byte[] {5, 0, 3, (byte) reference, (byte) parts, (byte) (part + 1)}, 0, 6);
      } else {
        pdu.write(chunk.length);
      }
      pdu.write(chunk, 0, chunk.length);
      pdus[part] = pdu.toByteArray();
    }
    return pdus;
  }
}
