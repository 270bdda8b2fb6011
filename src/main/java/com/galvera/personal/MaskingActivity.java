/*
 * Edits the user's masking settings on a screen built from a working copy of the privacy JSON. The
 * screen has one toggle each for OTP, phone and email, plus a free-text terms field. Every change
 * updates that copy and re-masks a fixed sample line in a selectable preview. Save writes the copy
 * back and, when paired, sends a heartbeat from a background job.
 */
package com.galvera.personal;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/** User-configurable PII masking. */
public final class MaskingActivity extends FeatureActivity {
    /**
     * Working copy that every control mutates; it is persisted only by the Save button.
     */
    private JSONObject values;
    private EditText terms;
    private TextView preview;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved); values = new PrivacySettings(this).json(); render();
    }

    /**
     * `preview` stays null until `render` creates the preview card, so toggles or typing before
     * then skip the refresh.
     */
    private void preview() {
        if (preview != null) preview.setText(PrivacySettings.mask(
                "Code 482951 · +972 50 1234567 · person@example.com", values));
    }

    @Override protected void render() {
        try {
            // When the screen is rebuilt after the field exists, the typed terms are copied into
            // `values` first, so unsaved text survives the rebuild.
            if (terms != null) put(values, "terms", lines(terms.getText().toString()));
        } catch (Exception ignored) {}
        begin(L.f("one_masking"));
        Ui.addText(content, L.f("one_mask_help"), 14, Ui.MUTED, false);
        LinearLayout box = card(L.f("one_masking"));
        // Each lambda captures its own `key`, so every toggle writes only its own setting.
        for (String key : new String[]{"otp", "phone", "email"}) {
            check(box, L.f("one_mask_" + key), values.optBoolean(key),
                    v -> { put(values, key, v); preview(); });
        }
        terms = entry(box, L.f("one_terms"), joined(values.optJSONArray("terms")));
        Ui.addText(box, L.f("one_input_help"), 12, Ui.MUTED, false);
        terms.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Each keystroke rewrites the terms and refreshes the preview, and errors are
            // swallowed so typing is never interrupted.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                try { put(values, "terms", lines(s.toString())); preview(); }
                catch (Exception ignored) {}
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        LinearLayout previewCard = card(L.f("one_preview"));
        preview = Ui.addText(previewCard, "", 14, Ui.INK, false);
        preview.setTextIsSelectable(true); preview();
        button(content, L.f("one_save"), true, () -> {
            try {
                // Terms are read again from the field so the saved value matches what is on
                // screen.
                put(values, "terms", lines(terms.getText().toString()));
                new PrivacySettings(this).save(values);
                job(() -> { BridgePrefs settings = new BridgePrefs(this);
                    if (settings.isPaired()) CloudApi.heartbeat(this, settings); });
            } catch (Exception e) { error(); }
        });
        end();
    }
}
