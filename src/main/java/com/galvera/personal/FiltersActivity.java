package com.galvera.personal;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * Editing screen for ForwardingRules. Changes that affect the layout rebuild the whole page from
 * the stored rules.
 */
public final class FiltersActivity extends LocalizedActivity {
  private ScrollView scroll;
  private ForwardingRules rules;
  private int position;

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    rules = new ForwardingRules(this);
    // Restores the scroll offset after recreation, and render() applies it.
    if (saved != null) position = saved.getInt("scroll");
  }

  /**
   * Redraws on every resume so permission and SIM changes made outside the screen show up.
   */
  @Override protected void onResume() { super.onResume(); render(); }

  /**
   * Before the first render there is no ScrollView, so the restored offset is saved again.
   */
  @Override protected void onSaveInstanceState(Bundle outState) { outState.putInt("scroll", scroll == null ? position : scroll.getScrollY()); super.onSaveInstanceState(outState); }

  private void render() {
    if (isFinishing() || isDestroyed()) return;
    // Keeps the offset across the rebuild, and the posted scrollTo at the end reapplies it.
    if (scroll != null) position = scroll.getScrollY();
    LinearLayout page = Ui.column(this); page.setBackgroundColor(Ui.BG); Ui.insets(this, page, Ui.dp(this, 16));
    Ui.addText(page, L.t(R.string.filters_title), 24, Ui.INK, true);
    scroll = new ScrollView(this); scroll.setFillViewport(true); LinearLayout content = Ui.column(this); scroll.addView(content); page.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    Ui.addText(content, L.t(R.string.filters_intro), 14, Ui.MUTED, false);

    LinearLayout types = Ui.card(this, content, Color.WHITE);
    Ui.addText(types, L.t(R.string.filters_types), 20, Ui.INK, true);
    check(types, R.string.filters_regular, rules.ordinary(), checked -> { rules.ordinary(checked); render(); });
    Ui.addText(types, L.t(R.string.filters_regular_help), 13, Ui.MUTED, false);
    check(types, R.string.filters_otp, rules.otp(), checked -> {
      // Turning OTP forwarding off takes effect at once, but turning it on needs confirmation.
      // Cancel or dismiss redraws, which puts the box back to the stored off state.
      if (!checked) { rules.otp(false, false); render(); return; }
      new AlertDialog.Builder(this).setTitle(L.t(R.string.filters_otp_title)).setMessage(L.t(R.string.filters_otp_warning))
          .setNegativeButton(android.R.string.cancel, (d, w) -> render()).setOnCancelListener(d -> render()).setPositiveButton(L.t(R.string.filters_otp_confirm), (d, w) -> { rules.otp(true, true); render(); }).show();
    }).setId(R.id.filter_otp);
    if (rules.otp()) Ui.addText(types, L.t(R.string.filters_otp_active), 14, Color.rgb(142, 65, 27), true);
    // setChecked runs before the listener is attached, so building the switch saves nothing.
    Switch login = new Switch(this); login.setId(R.id.filter_telegram_login); login.setText(L.t(R.string.filters_telegram_login)); login.setTextColor(Ui.INK); login.setTextSize(15); login.setMinHeight(Ui.dp(this, 48)); login.setChecked(rules.telegramLogin());
    login.setOnCheckedChangeListener((button, checked) -> {
      // Same confirm-to-enable flow as OTP. Declining redraws back to off.
      if (!checked) { rules.telegramLogin(false, false); render(); return; }
      new AlertDialog.Builder(this).setTitle(L.t(R.string.filters_telegram_login)).setMessage(L.t(R.string.filters_telegram_login_warning))
          .setNegativeButton(android.R.string.cancel, (d, w) -> render()).setOnCancelListener(d -> render()).setPositiveButton(L.t(R.string.filters_otp_confirm), (d, w) -> { rules.telegramLogin(true, true); render(); }).show();
    });
    types.addView(login, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // Warns when all three message types are off.
    if (!rules.ordinary() && !rules.otp() && !rules.telegramLogin()) Ui.addText(types, L.t(R.string.filters_off), 14, Color.rgb(142, 65, 27), true);
    Ui.addText(types, L.t(R.string.filters_detection), 13, Ui.MUTED, false);

    LinearLayout sims = Ui.card(this, content, Color.WHITE);
    Ui.addText(sims, L.t(R.string.filters_sim_title), 20, Ui.INK, true);
    check(sims, R.string.filters_all_sim, rules.allSims(), checked -> { rules.allSims(checked); render(); });
    Ui.addText(sims, L.t(rules.allSims() ? R.string.filters_all_sim_help : R.string.filters_selected_sim), 13, Ui.MUTED, false);
    if (!rules.allSims()) {
      HashSet<String> active = new HashSet<>();
      // Without READ_PHONE_STATE, or if the query throws, no active SIM is listed and the no-SIM
      // text shows.
      if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) try {
        SubscriptionManager manager = getSystemService(SubscriptionManager.class); List<SubscriptionInfo> list = manager == null ? null : manager.getActiveSubscriptionInfoList();
        // SIM ids are stored as decimal strings. These toggles save without redrawing.
        if (list != null) for (SubscriptionInfo sim : list) { String id = String.valueOf(sim.getSubscriptionId()); active.add(id); check(sims, SmsReceiver.findSimLabel(this, sim.getSubscriptionId()) + " · ID " + id, rules.sims().contains(id), value -> rules.sim(id, value)); }
      } catch (RuntimeException expected) { }
      if (active.isEmpty()) Ui.addText(sims, L.t(R.string.filters_no_sim), 13, Ui.MUTED, false);
      // Selected SIMs that are no longer active stay listed so they can be unselected.
      for (String id : rules.sims()) if (!active.contains(id)) check(sims, L.t(R.string.filters_inactive_sim) + " · ID " + id, true, value -> rules.sim(id, value));
      check(sims, R.string.filters_unknown_sim, rules.unknownSim(), value -> rules.unknownSim(value));
      // With permission, a redraw reloads the SIM list. Request code 70 is not checked on return,
      // because every permission result redraws.
      Ui.addButton(sims, Ui.button(this, L.t(R.string.filters_load_sim), false, () -> { if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) PhoneSetup.explainAndRequest(this, PhoneSetup.Access.SIM, 70); else render(); }));
      Ui.addText(sims, L.t(R.string.filters_sim_help), 13, Ui.MUTED, false);
    }

    LinearLayout format = Ui.card(this, content, Color.WHITE);
    Ui.addText(format, L.t(R.string.filters_style), 20, Ui.INK, true);
    // values and labels are parallel arrays, and each button's tag carries the stored style name.
    RadioGroup styles = new RadioGroup(this); String[] values = { "full", "compact", "body" }; int[] labels = { R.string.filters_full, R.string.filters_compact, R.string.filters_body };
    // Buttons are checked before the group listener exists, so building the page never writes the
    // style.
    for (int i = 0; i < values.length; i++) { RadioButton button = new RadioButton(this); button.setId(View.generateViewId()); button.setText(L.t(labels[i])); button.setTextColor(Ui.INK); button.setMinHeight(Ui.dp(this, 48)); button.setTag(values[i]); styles.addView(button); button.setChecked(rules.style().equals(values[i])); }
    // A null lookup is ignored.
    styles.setOnCheckedChangeListener((group, id) -> { RadioButton selected = group.findViewById(id); if (selected != null) { rules.style(String.valueOf(selected.getTag())); render(); } });
    format.addView(styles);
    // Field toggles apply only to styles other than "body".
    if (!rules.style().equals("body")) {
      String[] fields = { "device", "sender", "time", "sim" }; int[] fieldLabels = { R.string.filters_device, R.string.filters_sender, R.string.filters_time, R.string.filters_sim_label };
      for (int i = 0; i < fields.length; i++) { String field = fields[i]; check(format, fieldLabels[i], rules.field(field), checked -> { rules.field(field, checked); render(); }); }
    }
    LinearLayout preview = Ui.card(this, content, Color.rgb(231, 242, 239));
    Ui.addText(preview, L.t(R.string.filters_preview), 17, Ui.INK, true);
    TextView sample = Ui.text(this, rules.preview(), 14, Ui.INK, false); sample.setTextIsSelectable(true); sample.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG); preview.addView(sample);
    Ui.addText(content, L.t(R.string.filters_scope), 13, Ui.MUTED, false);
    Ui.addText(content, L.t(R.string.filters_queue), 13, Ui.MUTED, false);
    Ui.addButton(page, Ui.button(this, L.t(R.string.compat_back), false, this::finish));
    setContentView(page);
    scroll.post(() -> scroll.scrollTo(0, position));
  }

  private CheckBox check(LinearLayout parent, int label, boolean checked, Consumer<Boolean> action) { return check(parent, L.t(label), checked, action); }

  private CheckBox check(LinearLayout parent, String label, boolean checked, Consumer<Boolean> action) {
    // setChecked runs before the listener is attached, so the initial state never fires the
    // action.
    CheckBox check = new CheckBox(this); check.setText(label); check.setTextColor(Ui.INK); check.setTextSize(15); check.setMinHeight(Ui.dp(this, 48)); check.setPadding(0, Ui.dp(this, 8), 0, Ui.dp(this, 8)); check.setChecked(checked);
    check.setOnCheckedChangeListener((button, value) -> action.accept(value)); parent.addView(check, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return check;
  }

  /**
   * Redraws for any request code, whether granted or not.
   */
  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) { super.onRequestPermissionsResult(requestCode, permissions, grants); render(); }
}
