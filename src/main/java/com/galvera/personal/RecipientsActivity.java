package com.galvera.personal;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** The relay's recipients of this phone, kept in BridgePrefs and changed through CloudApi.targets. */
public final class RecipientsActivity extends FeatureActivity {
  private BridgePrefs prefs;
  private EditText chat, address;
  private final HashMap<String, EditText> codes = new HashMap<>();

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    prefs = new BridgePrefs(this);
    render();
    // The stored list shows first and is replaced by the server's.
    job(() -> CloudApi.targets(prefs, "list", new JSONObject()), L.f("one_ready"));
  }

  private void change(String id, String action) { job(() -> CloudApi.targets(prefs, "change", new JSONObject().put("id", id).put("action", action))); }

  /**
   * Typed text is carried into the new fields, as in DialogsActivity.
   */
  @Override protected void render() {
    begin(L.t(R.string.m_d78c544ed13b));
    JSONArray targets = prefs.getTargets();
    if (targets.length() == 0) Ui.addText(content, L.f("one_no_data"), 14, Ui.MUTED, false);
    for (int i = 0; i < targets.length(); i++) {
      JSONObject target = targets.optJSONObject(i);
      if (target == null) continue;
      String id = target.optString("id");
      boolean email = "email".equals(target.optString("kind")), active = "active".equals(target.optString("state")), enabled = target.optBoolean("enabled", false);
      LinearLayout cell = card(target.optString("label"));
      // The kind prefix is the one DeliveryReport puts before a label.
      Ui.addText(cell, (email ? L.t(R.string.m_ac10cb95b356) : "Telegram · ") + L.f(active ? "one_active" : "one_pending") + " · " + L.f(enabled ? "one_enabled" : "one_disabled"), 14, Ui.MUTED, false);
      if (email && !active) {
        EditText code = entry(cell, L.f("one_email_code"), codes.containsKey(id) ? codes.get(id).getText().toString() : "");
        codes.put(id, code);
        button(cell, L.t(R.string.m_27bca309f5f8), true, () -> { String value = code.getText().toString().trim(); if (value.isEmpty()) error(); else job(() -> CloudApi.targets(prefs, "confirm", new JSONObject().put("id", id).put("code", value))); });
      }
      button(cell, L.f(enabled ? "one_disable" : "one_enable"), false, () -> change(id, enabled ? "disable" : "enable"));
      button(cell, L.f("one_rules"), false, () -> startActivity(new Intent(this, RecipientRulesActivity.class).putExtra("target_id", id)));
      button(cell, L.f("one_remove"), false, () -> new AlertDialog.Builder(this).setTitle(target.optString("label")).setMessage(L.f("one_remove_confirm"))
          .setNegativeButton(android.R.string.cancel, null)
          .setPositiveButton(L.f("one_remove"), (dialog, which) -> change(id, "remove")).show());
    }
    LinearLayout telegram = card(L.f("one_add_telegram"));
    chat = entry(telegram, L.f("one_chat_id"), chat == null ? "" : chat.getText().toString());
    // 1 to 16 digits without a leading zero.
    button(telegram, L.f("one_add"), true, () -> { String value = chat.getText().toString().trim(); if (!value.matches("[1-9][0-9]{0,15}")) error(); else job(() -> CloudApi.targets(prefs, "telegram", new JSONObject().put("chat_id", Long.parseLong(value)))); });
    // Email is offered only while the relay reports it ready.
    if (prefs.isEmailReady()) {
      LinearLayout mail = card(L.f("one_add_email"));
      address = entry(mail, L.f("one_email"), address == null ? "" : address.getText().toString());
      // Up to 254 chars, in the address shape PrivacySettings masks.
      button(mail, L.f("one_add"), true, () -> { String value = address.getText().toString().trim(); if (value.length() > 254 || !value.matches(PrivacySettings.EMAIL)) error(); else job(() -> CloudApi.targets(prefs, "email", new JSONObject().put("address", value))); });
    }
    end();
  }
}
