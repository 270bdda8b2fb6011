package com.galvera.personal;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base for screens rebuilt from scratch by render(). Background work goes through one
 * single-thread executor, so jobs run one at a time.
 */
abstract class FeatureActivity extends LocalizedActivity {
  protected interface Task { void run() throws Exception; }
  protected LinearLayout root, content;
  protected boolean busy;
  protected String notice = "";
  private ScrollView scroll;
  private int position;
  private final ExecutorService io = Executors.newSingleThreadExecutor();

  protected abstract void render();

  protected void begin(String title) {
    // Saves the offset before the old ScrollView is replaced. end() restores it.
    if (scroll != null) position = scroll.getScrollY();
    root = Ui.column(this);
    root.setBackgroundColor(Ui.BG);
    Ui.insets(this, root, Ui.dp(this, 16));
    Ui.addText(root, title, 24, Ui.INK, true);
    scroll = new ScrollView(this); scroll.setFillViewport(true); content = Ui.column(this); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    if (!notice.isEmpty()) Ui.addText(content, notice, 14, Ui.TEAL, false);
  }

  /**
   * The scroll is posted so it runs after the new layout is measured.
   */
  protected void end() { Ui.addButton(root, Ui.button(this, L.f("one_back"), false, this::finish)); setContentView(root); scroll.post(() -> scroll.scrollTo(0, position)); }

  protected LinearLayout card(String heading) { LinearLayout card = Ui.card(this, content, Color.WHITE); Ui.addText(card, heading, 18, Ui.INK, true); return card; }

  /**
   * Buttons are disabled while a job runs.
   */
  protected void button(LinearLayout parent, String text, boolean primary, Runnable action) { Button button = Ui.button(this, text, primary, action); button.setEnabled(!busy); Ui.addButton(parent, button); }

  protected CheckBox check(LinearLayout parent, String text, boolean checked, Consumer<Boolean> action) {
    CheckBox box = new CheckBox(this); box.setText(text); box.setTextSize(15); box.setTextColor(Ui.INK); box.setMinHeight(Ui.dp(this, 48)); box.setButtonTintList(ColorStateList.valueOf(Ui.TEAL)); box.setChecked(checked); box.setEnabled(!busy); box.setOnCheckedChangeListener((view, value) -> action.accept(value)); parent.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return box;
  }

  protected EditText entry(LinearLayout parent, String label, String value) {
    Ui.addText(parent, label, 13, Ui.MUTED, true); EditText edit = new EditText(this); edit.setText(value); edit.setTextSize(15); edit.setTextColor(Ui.INK); edit.setMinHeight(Ui.dp(this, 52)); edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); edit.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(650) }); parent.addView(edit, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); edit.setEnabled(!busy); return edit;
  }

  protected void job(Task work) { job(work, L.f("one_saved")); }
  protected void job(Task work, String success) {
    // A job started while another is running is dropped, not queued.
    if (busy) return;
    // Redraws first so controls show as disabled during the work.
    busy = true; render();
    io.execute(() -> {
      String error = "";
      // ApiError messages are shown as they are, and any other exception gets a generic text. Both
      // are logged.
      try { work.run(); } catch (CloudApi.ApiError expected) { DiagnosticLog.failure(DiagnosticLog.Event.UI_ERROR, expected); error = expected.getMessage(); }
      catch (Exception expected) { DiagnosticLog.failure(DiagnosticLog.Event.UI_ERROR, expected); error = L.f("one_attention"); }
      final String message = error;
      // Results arriving after the screen closes are dropped. Otherwise an empty error shows the
      // success text.
      runOnUiThread(() -> { if (isFinishing() || isDestroyed()) return; busy = false; notice = message.isEmpty() ? success : message; render(); });
    });
  }

  protected void error() { new AlertDialog.Builder(this).setMessage(L.f("one_input_help")).setPositiveButton(android.R.string.ok, null).show(); }

  /**
   * Wraps the checked JSONException so this can be called inside lambdas.
   */
  protected static JSONObject put(JSONObject object, String key, Object value) { try { return object.put(key, value); } catch (Exception impossible) { throw new IllegalStateException(impossible); } }

  protected static JSONArray lines(String input) throws Exception {
    JSONArray output = new JSONArray();
    // Blank lines are skipped. A line over 80 chars, a ninth non-blank line, or a control or
    // format char throws "rule_input", so 9 short lines fail on the ninth.
    for (String line : input.split("\\R")) { String clean = line.trim(); if (clean.isEmpty()) continue; if (clean.length() > 80 || output.length() >= 8 || clean.matches(".*[\\p{Cc}\\p{Cf}].*")) throw new Exception("rule_input"); output.put(clean); }
    return output;
  }

  /**
   * Null gives "". Items are joined with single newlines.
   */
  protected static String joined(JSONArray input) { if (input == null) return ""; StringBuilder output = new StringBuilder(); for (int i = 0; i < input.length(); i++) { if (i > 0) output.append('\n'); output.append(input.optString(i)); } return output.toString(); }

  /**
   * shutdownNow interrupts a running job and drops queued ones.
   */
  @Override protected void onDestroy() { io.shutdownNow(); super.onDestroy(); }
}
