/*
 * Lists the phone's inbox and sent SMS, newest first, and lets the user queue one chosen message
 * for forwarding. onCreate builds the layout in code and needs READ_SMS. It queries the provider
 * on a background thread and hands the cursor to a CursorAdapter on the UI thread; onDestroy later
 * closes the cursor through that adapter. Tapping a row opens a detail dialog. Its forward button
 * runs privacy, pairing, empty-body, destination and filter checks in that order, then enqueues
 * into Outbox and wakes delivery only when forwarding is enabled.
 */
package com.galvera.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Telephony;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/** Lists stored SMS and lets the user forward a single message manually. */
public final class HistoryActivity extends LocalizedActivity {
  /**
   * Stays null until the background query delivers a cursor; onDestroy relies on that.
   */
  private HistoryAdapter adapter;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Without read access the screen closes at once and no permission prompt is shown.
    if (checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
      finish();
      return;
    }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Ui.BG);
    int pad = Ui.dp(this, 16);
    root.setPadding(pad, pad, pad, pad);
    Ui.insets(this, root, pad);
    root.addView(Ui.button(this, L.t(R.string.m_e4799b6da3f5), false, () -> finish()));
    TextView title = Ui.text(this, L.t(R.string.m_9b5ccbe73351), 27, Ui.INK, true);
    title.setPadding(0, Ui.dp(this, 20), 0, Ui.dp(this, 8));
    root.addView(title);
    TextView note = Ui.text(this, L.t(R.string.m_dbb63225f31f), 14, Ui.MUTED, false);
    note.setPadding(0, 0, 0, Ui.dp(this, 16));
    root.addView(note);
    ListView list = new ListView(this);
    list.setDivider(null);
    list.setDividerHeight(Ui.dp(this, 10));
    // The empty view also covers the loading period, because the list has no adapter yet; its text
    // is replaced once rows arrive.
    TextView empty = Ui.text(this, L.t(R.string.m_006a043ed474), 15, Ui.MUTED, false);
    empty.setGravity(Gravity.CENTER);
    root.addView(empty);
    list.setEmptyView(empty);
    // Zero height with weight 1 lets the list take whatever height the header leaves.
    root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);

    new Thread(() -> {
      try {
        // _id breaks ties between messages with the same timestamp, which keeps their order
        // stable.
        Cursor cursor = SmsStore.query(
            this,
            "type=? OR type=?",
            new String[]{
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_INBOX),
                Integer.toString(Telephony.Sms.MESSAGE_TYPE_SENT)
            },
            "date DESC,_id DESC");
        // A null cursor takes the catch path and shows the error dialog.
        if (cursor == null) throw new IllegalStateException("SMS provider unavailable");
        // Reading the count makes the provider load its first rows here, off the UI thread.
        cursor.getCount();
        runOnUiThread(() -> {
          // If the activity ended during the query, no adapter will ever own the cursor, so it is
          // closed here.
          if (isFinishing() || isDestroyed()) {
            cursor.close();
            return;
          }
          adapter = new HistoryAdapter(cursor);
          empty.setText(L.t(R.string.m_4a64dd930af0));
          list.setAdapter(adapter);
          list.setOnItemClickListener(
              (parent, view, position, id) -> showMessage((Cursor) adapter.getItem(position)));
        });
      } catch (Exception e) {
        // Any failure shows one dialog whose OK closes the screen; nothing is shown if the
        // activity is already ending.
        runOnUiThread(() -> {
          if (!isFinishing() && !isDestroyed()) {
            new AlertDialog.Builder(this)
                .setMessage(L.t(R.string.m_77b8f3c17834))
                .setPositiveButton("OK", (dialog, button) -> finish())
                .show();
          }
        });
      }
    }, "sms-bridge-history").start();
  }

  /**
   * Every value is copied out of the row at once, because the adapter repositions this same cursor
   * while it binds rows.
   */
  private void showMessage(Cursor cursor) {
    if (cursor == null) return;
    String sender = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
    String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
    long date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
    int type = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
    int subIdIndex = cursor.getColumnIndex("sub_id");
    // A missing or null sub_id becomes -1, which ForwardingRules treats as an unknown SIM.
    int subId = subIdIndex >= 0 && !cursor.isNull(subIdIndex) ? cursor.getInt(subIdIndex) : -1;
    String simLabel = SmsReceiver.findSimLabel(this, subId);
    boolean outgoing = type == Telephony.Sms.MESSAGE_TYPE_SENT;
    String directionLabel = L.t(outgoing ? R.string.m_7e5dd3754e2d : R.string.m_8c12119492bd);
    // A null or empty sender is replaced with a localized placeholder, used for both display and
    // filtering.
    String safeSender = sender == null || sender.isEmpty()
        ? L.t(R.string.m_6d8e839d9f67) : sender;
    String when = DateFormat.getDateTimeInstance(
        DateFormat.SHORT, DateFormat.SHORT, L.locale()).format(new Date(date));

    new AlertDialog.Builder(this)
        .setTitle(L.t(outgoing ? R.string.m_d07599c3bb88 : R.string.m_cf7bcb38d824))
        .setMessage(directionLabel + safeSender + "\n" + when + "\n\n"
            + (body == null ? "" : body))
        .setNegativeButton(L.t(R.string.m_a7a4033657e8), null)
        .setPositiveButton(L.t(R.string.m_adedd3120735), (dialog, button) -> {
          ForwardingRules rules = new ForwardingRules(this);
          // Privacy-blocked text is refused when it was sent from this phone, or when received
          // while Telegram login forwarding is off.
          if (SmsPrivacy.blocks(safeSender, body) && (outgoing || !rules.telegramLogin())) {
            showInfo(SmsPrivacy.blocked());
            return;
          }
          BridgePrefs prefs = new BridgePrefs(this);
          if (!prefs.isPaired() || !prefs.isForwardingAuthorized() || prefs.isHeld()) {
            showInfo(L.t(R.string.m_e091680676e6));
            return;
          }
          if (body == null || body.isEmpty()) {
            showInfo(L.t(R.string.m_5461548f040b));
            return;
          }
          // A destination with no targets is refused before anything is queued.
          if (prefs.targetIds(prefs.getDestinationId()).length() == 0) {
            showInfo(L.t(R.string.m_a60797542178));
            return;
          }
          // Outgoing messages get a localized prefix; this prefixed sender is what both the filter
          // and the queued item see.
          String filterSender = outgoing
              ? L.t(R.string.m_a83618f1fb44) + safeSender : safeSender;
          // The same rules as automatic forwarding apply, including the SIM filter by subId.
          if (!rules.allows(filterSender, body, subId)) {
            showInfo(L.t(R.string.filters_blocked));
            return;
          }
          boolean accepted;
          // try-with-resources closes the outbox even if enqueueManual throws.
          try (Outbox outbox = new Outbox(this)) {
            accepted = outbox.enqueueManual(
                filterSender, body, date, simLabel, subId, prefs.getDestinationId());
          }
          // The outbox can still refuse the item; the user then sees the same notice as for a
          // filter block.
          if (!accepted) {
            showInfo(L.t(R.string.filters_blocked));
            return;
          }
          // With forwarding disabled the item is accepted into the outbox but delivery is not
          // woken, and a different notice is shown.
          if (prefs.isEnabled()) {
            BridgeService.wake();
            DeliveryScheduler.schedule(this);
          }
          showInfo(prefs.isEnabled() ? L.t(R.string.m_80611df79c8c) : L.t(R.string.m_9ecfd1d20b8b));
        })
        .show();
  }

  private void showInfo(String text) {
    new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton("OK", null)
        .show();
  }

  @Override
  protected void onDestroy() {
    // changeCursor(null) closes the adapter's cursor. If loading never finished, the background
    // callback closes the cursor instead.
    if (adapter != null) adapter.changeCursor(null);
    super.onDestroy();
  }

  private final class HistoryAdapter extends CursorAdapter {
    HistoryAdapter(Cursor cursor) {
      super(HistoryActivity.this, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
      LinearLayout row = Ui.column(context);
      int pad = Ui.dp(context, 16);
      row.setPadding(pad, pad, pad, pad);
      row.setBackground(Ui.shape(context, Color.WHITE, 18));
      TextView head = Ui.text(context, "", 15, Ui.INK, true);
      // Standard ids let bindView find both text views in recycled rows.
      head.setId(android.R.id.text1);
      row.addView(head);
      TextView body = Ui.text(context, "", 14, Ui.MUTED, false);
      body.setId(android.R.id.text2);
      body.setPadding(0, Ui.dp(context, 8), 0, 0);
      row.addView(body);
      return row;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      String sender = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.ADDRESS));
      String body = cursor.getString(cursor.getColumnIndexOrThrow(Telephony.Sms.BODY));
      long date = cursor.getLong(cursor.getColumnIndexOrThrow(Telephony.Sms.DATE));
      int type = cursor.getInt(cursor.getColumnIndexOrThrow(Telephony.Sms.TYPE));
      String direction = L.t(type == Telephony.Sms.MESSAGE_TYPE_SENT
          ? R.string.m_7e5dd3754e2d : R.string.m_8c12119492bd);
      String when = DateFormat.getDateTimeInstance(
          DateFormat.SHORT, DateFormat.SHORT, L.locale()).format(new Date(date));
      ((TextView) view.findViewById(android.R.id.text1)).setText(
          direction + (sender == null ? L.t(R.string.m_6d8e839d9f67) : sender) + " · " + when);
      // Line breaks become spaces, and text longer than 120 characters is cut: a 200-character
      // body shows its first 120 plus "…".
      String value = body == null ? "" : body.replace('\n', ' ').replace('\r', ' ');
      if (value.length() > 120) value = value.substring(0, 120) + "…";
      ((TextView) view.findViewById(android.R.id.text2)).setText(value);
    }
  }
}
