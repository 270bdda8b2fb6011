/*
 * Turns a server response about a batch of deliveries into a user-facing result: whether every
 * target finished, whether any needs review, a summary with one line per target, and a clamped
 * retry delay. parse checks the response against the JSON array of target ids that was sent. It
 * throws "delivery_protocol" on any mismatch, any unknown status, or any disagreement over
 * completeness, so a report it returns always covers exactly the expected targets.
 */
package com.galvera.personal;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DeliveryReport {
    /**
     * complete is false when any target is sending, pending or retryable; review is true when any
     * target failed or is unknown.
     */
    final boolean complete;
    final boolean review;
    final String summary;
    final int retryAfter;

    private DeliveryReport(boolean complete, boolean review, String summary, int retryAfter) {
        this.complete = complete;
        this.review = review;
        this.summary = summary;
        this.retryAfter = retryAfter;
    }

    static DeliveryReport parse(JSONObject response, String expectedIds) throws Exception {
        JSONArray expectedArray = new JSONArray(expectedIds);
        JSONArray deliveries = response.getJSONArray("deliveries");
        Set<String> expected = new HashSet<>();
        Set<String> returned = new HashSet<>();
        for (int index = 0; index < expectedArray.length(); index++) {
            expected.add(expectedArray.getString(index));
        }
        // Rejects an empty id list, duplicate ids (the set ends up smaller than the array) and a
        // response with a different number of entries; for example ["a","a"] gives a set of 1
        // against a length of 2.
        if (expected.isEmpty() || expected.size() != expectedArray.length()
                || deliveries.length() != expected.size()) {
            throw new Exception("delivery_protocol");
        }

        StringBuilder summary = new StringBuilder();
        boolean review = false;
        boolean complete = true;
        for (int index = 0; index < deliveries.length(); index++) {
            JSONObject item = deliveries.getJSONObject(index);
            String targetId = item.getString("target_id");
            String status = item.getString("status");
            // The counts already match, so requiring each target_id to be expected and seen only
            // once makes the returned ids exactly the expected set.
            if (!expected.contains(targetId) || !returned.add(targetId)) {
                throw new Exception("delivery_protocol");
            }
            String label;
            switch (status) {
                case "sent": label = L.t(R.string.m_1c12965abeec);
                    break;
                case "sending":
                case "pending":
                case "retryable": label = L.t(R.string.m_940080e6351a);
                    // Any in-flight or retryable target leaves the batch incomplete, while
                    // cancelled targets count as finished and need no review.
                    complete = false;
                    break;
                case "failed":
                    boolean multipartContext = "multipart_context_required".equals(
                            item.optString("error"));
                    label = multipartContext
                            ? L.f("multipart_review")
                            : L.t(R.string.m_01f930dd0bf9);
                    // Only the multipart-context failure logs a diagnostic event; other failures
                    // only set review.
                    if (multipartContext) {
                        DiagnosticLog.event(DiagnosticLog.Event.DELIVERY_CONTEXT_REQUIRED);
                    }
                    review = true;
                    break;
                case "cancelled":
                    label = "filtered_by_rules".equals(item.optString("error"))
                            ? L.f("one_filtered")
                            : L.t(R.string.m_dbfb193a96e8);
                    break;
                case "unknown": label = L.t(R.string.m_d845e927122c);
                    review = true;
                    break;
                default: throw new Exception("delivery_protocol");
            }
            // Lines are joined with newlines and there is no trailing newline. Each line is a kind
            // prefix, the target label (a default string when the label is absent), ": " and the
            // status text.
            if (summary.length() > 0) summary.append('\n');
            summary.append("email".equals(item.optString("kind"))
                    ? L.t(R.string.m_ac10cb95b356)
                    : "Telegram · ").append(item.optString("label", L.t(R.string.m_3ab73abee3c7)))
                    .append(": ").append(label);
        }
        // The server must report completeness explicitly, matching the per-target statuses.
        if (!response.optBoolean("ok", false)
                || response.optBoolean("complete", !complete) != complete) {
            // optBoolean defaults to the opposite of the locally computed value, so a missing
            // "complete" field always mismatches and throws. A missing or false "ok" throws as
            // well.
            throw new Exception("delivery_protocol");
        }
        // retry_after defaults to 60 and is clamped to 30..900: 5 becomes 30 and 2000 becomes 900.
        return new DeliveryReport(complete, review, summary.toString(),
                Math.max(30, Math.min(900, response.optInt("retry_after", 60))));
    }
}
