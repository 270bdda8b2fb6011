/*
 * Edits the forwarding rules of the target named by the target_id extra. It loads a copy of that
 * target's rules from BridgePrefs and shows fields for message type, SIM slots, sender and text
 * filters, and masking. On save it sends the whole rules object through CloudApi. Radio buttons
 * and checkboxes write straight into rules or redact, while text fields are read by gather, which
 * render also calls so typed text survives a redraw.
 */
package com.galvera.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RecipientRulesActivity extends FeatureActivity {
    private String target;
    private JSONObject rules;
    private JSONObject redact;
    private final LinkedHashMap<String, EditText> inputs = new LinkedHashMap<>();
    private EditText terms;
    private EditText sims;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        target = getIntent().getStringExtra("target_id");
        // Stays empty if no target has the id. If several do, the last one wins because the loop
        // does not stop at a match.
        rules = new JSONObject();
        JSONArray targets = new BridgePrefs(this).getTargets();
        for (int index = 0; index < targets.length(); index++) {
            JSONObject candidate = targets.optJSONObject(index);
            if (candidate != null && candidate.optString("id").equals(target)) {
                JSONObject saved = candidate.optJSONObject("rules");
                if (saved != null) {
                    try {
                        // Copied through its string form so edits here do not alter the object
                        // held in the loaded targets array.
                        rules = new JSONObject(saved.toString());
                    } catch (Exception expected) {
                    }
                }
            }
        }
        // The redact object is edited separately and stored back into rules by gather().
        redact = rules.optJSONObject("redact");
        if (redact == null) redact = new JSONObject();
        render();
    }

    /**
     * Copies the text fields into rules and redact; fields that are still null before the first
     * render are skipped. A SIM list it cannot accept throws, and the steps after it are left
     * undone.
     */
    private void gather() throws Exception {
        for (Map.Entry<String, EditText> entry : inputs.entrySet()) {
            put(rules, entry.getKey(), lines(entry.getValue().getText().toString()));
        }
        if (terms != null) put(redact, "terms", lines(terms.getText().toString()));
        if (sims != null) {
            JSONArray assigned = new JSONArray();
            String text = sims.getText().toString().trim();
            if (!text.isEmpty()) {
                // Splits on spaces, commas or semicolons, so "1, 2;3" gives [1, 2, 3]. Each item
                // must be 1 to 10 digits and at most Integer.MAX_VALUE, so 2147483648 fails. A
                // 17th item also fails, because 16 are already stored.
                for (String item : text.split("[\\s,;]+")) {
                    if (!item.matches("[0-9]{1,10}")
                            || Long.parseLong(item) > Integer.MAX_VALUE
                            || assigned.length() >= 16) throw new Exception();
                    assigned.put(Integer.parseInt(item));
                }
            }
            // Empty text stores an empty array rather than removing the key.
            put(rules, "sims", assigned);
        }
        put(rules, "redact", redact);
    }

    @Override
    protected void render() {
        try {
            gather();
        } catch (Exception expected) {
            // Invalid input is reported when saving.
        }
        // The old map entries are dropped because this render builds new EditText views; gather
        // has already copied their text.
        inputs.clear();
        begin(L.f("one_rules"));
        Ui.addText(content, L.f("one_rule_help"), 14, Ui.MUTED, false);
        LinearLayout type = card(L.f("one_type"));
        RadioGroup group = new RadioGroup(this);
        for (String choice : new String[] {"all", "ordinary", "otp"}) {
            RadioButton option = new RadioButton(this);
            option.setId(View.generateViewId());
            option.setText(L.f("one_" + choice));
            option.setTextColor(Ui.INK);
            option.setMinHeight(Ui.dp(this, 48));
            // A missing type counts as all.
            option.setChecked(rules.optString("type", "all").equals(choice));
            option.setEnabled(!busy);
            option.setOnCheckedChangeListener((button, on) -> {
                if (on) put(rules, "type", choice);
            });
            group.addView(option);
        }
        type.addView(group);

        LinearLayout senders = card(L.f("one_rules"));
        sims = entry(senders, L.f("one_sims"), joined(rules.optJSONArray("sims")));
        check(senders, L.f("one_unknown_sim"), rules.optBoolean("unknown_sim"),
                on -> put(rules, "unknown_sim", on));
        for (String[] field : new String[][] {{"senders", "one_sender_include"},
                {"exclude_senders", "one_sender_exclude"}, {"contains", "one_contains"},
                {"excludes", "one_excludes"}}) {
            inputs.put(field[0], entry(senders, L.f(field[1]), joined(rules.optJSONArray(field[0]))));
        }
        LinearLayout masking = card(L.f("one_masking"));
        for (String key : new String[] {"otp", "phone", "email"}) {
            check(masking, L.f("one_mask_" + key), redact.optBoolean(key),
                    on -> put(redact, key, on));
        }
        terms = entry(masking, L.f("one_terms"), joined(redact.optJSONArray("terms")));
        // Save reruns gather, so an unacceptable SIM list calls error() instead of sending. The
        // request carries the target id and the full rules, with redact included.
        button(content, L.f("one_save"), true, () -> { try {
            gather();
            job(() -> CloudApi.targets(new BridgePrefs(this), "change",
                    new JSONObject().put("id", target).put("action", "rules").put("rules", rules)));
        } catch (Exception expected) {
            error();
        } });
        end();
    }
}
