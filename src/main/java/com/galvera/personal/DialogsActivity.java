package com.galvera.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows either the conversation list (address null) or one thread (address set), fetched page by
 * page through a before_date/before_id cursor.
 */
public final class DialogsActivity extends FeatureActivity {
  private final ArrayList<JSONObject> messages = new ArrayList<>();
  /**
   * Addresses already listed in conversation mode. They are sent with each request, and load()
   * stops paging once there are 200.
   */
  private final LinkedHashSet<String> seen = new LinkedHashSet<>();
  private String address;
  private long beforeDate, beforeId;
  private boolean more;
  private EditText search;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    render();
    if (allowed()) load(false);
  }

  private boolean allowed() { return checkSelfPermission(Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED; }

  /**
   * Switching view drops the rows, the seen addresses, the cursor and the older-page button before
   * the first page loads.
   */
  private void open(String value) { address = value; messages.clear(); seen.clear(); beforeId = beforeDate = 0; more = false; load(false); }

  private void load(boolean older) {
    if (!allowed()) { requestHistoryAccess(); return; }
    // A fresh load restarts from the newest page. Only older=true keeps the cursor and appends.
    if (!older) { beforeId = beforeDate = 0; messages.clear(); seen.clear(); }
    job(() -> {
      JSONObject req = new JSONObject().put("direction", "all").put("mode", address == null ? "conversations" : "messages").put("seen", new JSONArray(seen));
      if (address != null) req.put("address", address);
      // A zero date means there is no cursor yet, so the first request carries no before_ fields.
      if (beforeDate > 0) req.put("before_date", beforeDate).put("before_id", beforeId);
      JSONObject result = RemoteHistory.readLocal(this, req);
      JSONArray rows = result.getJSONArray("rows");
      for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.getJSONObject(i); messages.add(row); if (address == null) seen.add(row.getString("address")); }
      // Paging stops once 200 addresses are seen, even if the reader reports more.
      more = result.getBoolean("has_more") && seen.size() < 200;
      JSONObject next = result.optJSONObject("next");
      // Without a next cursor the previous one is kept.
      if (next != null) { beforeDate = next.getLong("date"); beforeId = next.getLong("id"); }
    }, L.f("one_ready"));
  }

  private void forward(JSONObject row) {
    job(() -> {
      ManualForwarding.Snapshot snapshot = ManualForwarding.read(this, row);
      // The dialog is built on the UI thread. The empty success text leaves the notice blank, so
      // no banner shows.
      runOnUiThread(() -> confirmForward(snapshot));
    }, "");
  }

  private void confirmForward(ManualForwarding.Snapshot snapshot) {
    if (isFinishing() || isDestroyed()) return;
    // Bodies over 1000 chars are cut. A 1500-char body shows 1000 (or 999) chars plus "…" and a
    // preview note.
    final boolean clipped = snapshot.body.length() > 1000;
    // Cut before a high surrogate so a surrogate pair is never split.
    final String body = clipped ? snapshot.body.substring(0, Character.isHighSurrogate(snapshot.body.charAt(999)) ? 999 : 1000) + "…" : snapshot.body;
    final int recipients;
    // If the recipient count cannot be read, the input help dialog shows and nothing is queued.
    try { recipients = snapshot.recipients(); }
    catch (Exception expected) { error(); return; }
    new AlertDialog.Builder(this).setTitle(L.f("history_forward_all"))
        .setMessage(snapshot.address + "\n" + Ui.time(snapshot.date) + " · " + snapshot.sim + "\n\n" + body + (clipped ? "\n\n" + L.f("history_forward_preview") : "") + "\n\n" + L.f("history_forward_confirm", recipients))
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(L.t(R.string.m_27bca309f5f8), (dialog, which) -> job(() -> {
          // Delivery is woken and scheduled only when enqueue returns true.
          if (ManualForwarding.enqueue(this, snapshot)) { BridgeService.wake(); DeliveryScheduler.schedule(this); }
        }, L.f("history_forward_queued")))
        .show();
  }

  @Override protected void render() {
    begin(address == null ? L.f("one_dialogs") : address);
    if (!allowed()) { button(content, L.f("one_read_permission"), true, this::requestHistoryAccess); end(); return; }
    if (address != null) button(content, L.f("one_dialogs"), false, () -> open(null));
    else {
      // Reuses the old field's text so a redraw keeps what was typed.
      search = entry(content, L.f("one_address"), search == null ? "" : search.getText().toString());
      // Accepts 1 to 160 characters after trimming.
      button(content, L.f("one_view_thread"), false, () -> { String value = search.getText().toString().trim(); if (value.isEmpty() || value.length() > 160) error(); else open(value); });
    }
    if (more) button(content, L.f("one_older"), false, () -> load(true));
    // Hidden while a job runs, so a first load still in progress is not shown as empty.
    if (messages.isEmpty() && !busy) Ui.addText(content, L.f("one_no_data"), 14, Ui.MUTED, false);
    for (int i = 0; i < messages.size(); i++) {
      // Thread mode lists rows in reverse order. Conversation mode keeps the reader's order.
      JSONObject item = messages.get(address == null ? i : messages.size() - 1 - i);
      boolean outgoing = "out".equals(item.optString("direction"));
      LinearLayout cell = card(address == null ? item.optString("address") : L.t(outgoing ? R.string.m_7e5dd3754e2d : R.string.m_8c12119492bd));
      Ui.addText(cell, Ui.time(item.optLong("date")) + " · " + item.optString("sim"), 12, Ui.MUTED, false);
      TextView body = Ui.addText(cell, item.optString("body"), 15, Ui.INK, false); body.setTextIsSelectable(true); body.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
      if (outgoing && address != null) cell.setBackground(Ui.shape(this, Color.rgb(229, 244, 239), 18));
      if (address == null) button(cell, L.f("one_view_thread"), false, () -> open(item.optString("address")));
      else button(cell, L.f("history_forward_all"), false, () -> forward(item));
    }
    button(content, L.f("one_check"), false, () -> load(false));
    end();
  }

  /**
   * 801 matches requestHistoryAccess. Any other result only redraws.
   */
  @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) { super.onRequestPermissionsResult(code, names, results); if (code == 801 && allowed()) load(false); else render(); }

  private void requestHistoryAccess() { PhoneSetup.explainAndRequest(this, PhoneSetup.Access.HISTORY, 801); }
}
