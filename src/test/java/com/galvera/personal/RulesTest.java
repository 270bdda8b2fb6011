/*
 * Checks pure rules without screens. CloudApi.error turns an HTTP status and JSON body into an
 * ApiError with a message and five flags. DeliveryReport.parse checks a send answer against the
 * expected target ids and builds a summary. AppRelease.parse validates release metadata,
 * PrivacySettings.mask and OtpClassifier.possible work on message text, and the last test covers
 * language tags and text formatting. Tests that compare against localized strings call
 * Phone.start() first; the masking and classifier tests run without it.
 */
package com.galvera.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of the relay's answers, releases, masking, OTP detection and interface texts. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
  private static CloudApi.ApiError error(int status, String body) throws Exception {
    return CloudApi.error(status, new JSONObject(body));
  }

  /**
   * Compares all five flags as one list, in the order retryable, revoked, held, paused, terminal,
   * so a failure shows the whole set.
   */
  private static void flags(CloudApi.ApiError e, boolean retryable, boolean revoked, boolean held, boolean paused, boolean terminal) {
    assertEquals(Arrays.asList(retryable, revoked, held, paused, terminal),
        Arrays.asList(e.retryable, e.revoked, e.held, e.paused, e.terminal));
  }

  @Test public void apiErrorPrecedenceAndFlags() throws Exception {
    Phone.start();
    // Lockdown wins over everything and is never retryable, even on 503.
    CloudApi.ApiError e = error(503, "{incident_lockdown:true,paused:true,code:'delivery_unknown',error:'x'}");
    assertEquals(L.t(R.string.m_62d23f431aa1), e.getMessage());
    flags(e, false, false, true, true, true);
    // Without lockdown, paused with delivery_unknown on 500 is paused and terminal but neither
    // held nor retryable.
    e = error(500, "{paused:true,code:'delivery_unknown'}");
    assertEquals(L.t(R.string.m_615d88058d00), e.getMessage());
    flags(e, false, false, false, true, true);
    // sensitive_message beats paused and the server's own text on 409.
    assertEquals(SmsPrivacy.blocked(), error(500, "{paused:true,code:'sensitive_message'}").getMessage());
    e = error(409, "{code:'sensitive_message',error:'Server text'}");
    assertEquals(SmsPrivacy.blocked(), e.getMessage());
    flags(e, false, false, false, false, true);
    // With paused set, delivery_failed on 400 shows its paused message instead of the server text;
    // on 502 without paused it is retryable yet still terminal.
    e = error(400, "{paused:true,code:'delivery_failed',error:'Server text'}");
    assertEquals(L.t(R.string.m_dc636832451f), e.getMessage());
    flags(e, false, false, false, true, true);
    e = error(502, "{code:'delivery_failed'}");
    assertEquals(L.t(R.string.m_211399f0b3e8), e.getMessage());
    flags(e, true, false, false, false, true);
    // 403 marks the token revoked and replaces the server text; 401 with an empty body is revoked
    // too.
    e = error(403, "{error:'Server text'}");
    assertEquals(L.t(R.string.m_a7d5639d6328), e.getMessage());
    flags(e, false, true, false, false, false);
    assertTrue(error(401, "{}").revoked);
    // The server's text is shown for 400/404/409/422 and email_not_configured, if 1..300 chars.
    e = error(400, "{error:'Bad code'}");
    assertEquals("Bad code", e.getMessage());
    flags(e, false, false, false, false, true);
    // 301 characters is one over the limit, so a fixed localized message replaces the text; an
    // empty error on 404 gets the generic message.
    char[] long301 = new char[301];
    Arrays.fill(long301, 'x');
    assertEquals(L.t(R.string.m_fff0ef5d00fc), error(400, new JSONObject().put("error", new String(long301)).toString()).getMessage());
    assertEquals(L.t(R.string.m_7c0fe1d27e34), error(404, "{error:''}").getMessage());
    // delivery_busy on 409 and email_not_configured on 500 both show the server text and are
    // retryable but not terminal, while a plain 500 text is replaced.
    e = error(409, "{code:'delivery_busy',error:'Busy'}");
    assertEquals("Busy", e.getMessage());
    flags(e, true, false, false, false, false);
    e = error(500, "{code:'email_not_configured',error:'No mail'}");
    assertEquals("No mail", e.getMessage());
    flags(e, true, false, false, false, false);
    assertEquals(L.t(R.string.m_7c0fe1d27e34), error(500, "{error:'Server text'}").getMessage());
    // 429 and 503 with sms_disabled each get their own message and are retryable, as is status 0.
    e = error(429, "{}");
    assertEquals(L.t(R.string.m_fdb614e78ab8), e.getMessage());
    flags(e, true, false, false, false, false);
    e = error(503, "{code:'sms_disabled'}");
    assertEquals(L.t(R.string.m_154fc305cab8), e.getMessage());
    flags(e, true, false, false, false, false);
    flags(error(0, "{}"), true, false, false, false, false);
    // event_conflict on 409 is terminal but not retryable, and 413, 415 and 422 are terminal.
    flags(error(409, "{code:'event_conflict'}"), false, false, false, false, true);
    for (int status : new int[] {413, 415, 422}) assertTrue(error(status, "{}").terminal);
  }

  private static JSONObject delivery(String id, String status, String kind, String label, String error) throws Exception {
    // putOpt leaves out null kind, label and error, so the parser sees those keys as absent.
    return new JSONObject().put("target_id", id).put("status", status).putOpt("kind", kind).putOpt("label", label).putOpt("error", error);
  }

  private static void protocolError(String expected, String response) {
    Exception e = assertThrows(Exception.class, () -> DeliveryReport.parse(new JSONObject(response), expected));
    assertEquals("delivery_protocol", e.getMessage());
  }

  @Test public void deliveryReportStatusesAndProtocolChecks() throws Exception {
    Phone.start();
    JSONObject response = new JSONObject().put("ok", true).put("complete", false).put("retry_after", 5)
        .put("deliveries", new JSONArray().put(delivery("a", "sent", "telegram", "Anna", null))
            .put(delivery("b", "cancelled", "email", "Box", "filtered_by_rules"))
            .put(delivery("c", "retryable", null, null, null)));
    DeliveryReport report = DeliveryReport.parse(response, "[\"a\",\"b\",\"c\"]");
    // Not complete and nothing to review; retry_after 5 is raised to 30. A missing kind shows the
    // same kind label as the first line, and a missing label shows Recipient.
    assertFalse(report.complete);
    assertFalse(report.review);
    assertEquals(30, report.retryAfter);
    assertEquals("Telegram · Anna: delivered\nEmail · Box: skipped by rules\nTelegram · Recipient: pending", report.summary);
    response = new JSONObject().put("ok", true).put("complete", true).put("retry_after", 3600)
        .put("deliveries", new JSONArray().put(delivery("a", "failed", null, "A", "multipart_context_required"))
            .put(delivery("b", "cancelled", null, "B", null)));
    report = DeliveryReport.parse(response, "[\"a\",\"b\"]");
    // retry_after 3600 is cut to 900; a failure with multipart_context_required or a cancel
    // without a reason puts the report to review.
    assertTrue(report.complete);
    assertTrue(report.review);
    assertEquals(900, report.retryAfter);
    assertEquals("Telegram · A: incomplete long message, check it\nTelegram · B: cancelled", report.summary);
    report = DeliveryReport.parse(new JSONObject("{ok:true,complete:true,deliveries:[{target_id:'a',status:'unknown'}]}"), "[\"a\"]");
    // An unknown status needs review, and a missing retry_after gives 60.
    assertTrue(report.review);
    assertEquals(60, report.retryAfter);
    // Each throws delivery_protocol: empty expected ids, duplicate expected ids, a missing or
    // duplicated answer, an unexpected id, an unknown status word, ok false, a missing complete
    // flag, or complete false with every target sent.
    protocolError("[]", "{ok:true,complete:true,deliveries:[]}");
    protocolError("[\"a\",\"a\"]", "{ok:true,complete:true,deliveries:[{target_id:'a',status:'sent'},{target_id:'a',status:'sent'}]}");
    protocolError("[\"a\",\"b\"]", "{ok:true,complete:true,deliveries:[{target_id:'a',status:'sent'}]}");
    protocolError("[\"a\",\"b\"]", "{ok:true,complete:true,deliveries:[{target_id:'a',status:'sent'},{target_id:'a',status:'sent'}]}");
    protocolError("[\"a\"]", "{ok:true,complete:true,deliveries:[{target_id:'z',status:'sent'}]}");
    protocolError("[\"a\"]", "{ok:true,complete:true,deliveries:[{target_id:'a',status:'delivered'}]}");
    protocolError("[\"a\"]", "{ok:false,complete:true,deliveries:[{target_id:'a',status:'sent'}]}");
    protocolError("[\"a\"]", "{ok:true,deliveries:[{target_id:'a',status:'sent'}]}");
    protocolError("[\"a\"]", "{ok:true,complete:false,deliveries:[{target_id:'a',status:'sent'}]}");
  }

  private static JSONObject release() throws Exception {
    // A release that passes every check: this app's id, version code 29, min_sdk 26, a lowercase
    // 64-hex digest, CERTIFICATE, 5000000 bytes and one note; tests change one key at a time.
    return new JSONObject().put("schema", 1).put("app_id", "com.galvera.personal").put("version_name", "1.5.0")
        .put("version_code", 29).put("min_sdk", 26).put("apk_url", "https://release-host.example/downloads/sms-bridge-1.5.0.apk")
        .put("sha256", "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef")
        .put("certificate_sha256", AppRelease.CERTIFICATE).put("apk_bytes", 5_000_000)
        .put("notes", new JSONArray().put("Plain"));
  }

  private static void rejected(String reason, String key, Object value) throws Exception {
    String json = release().put(key, value).toString();
    Exception e = assertThrows(Exception.class, () -> AppRelease.parse(json));
    // The key is the assertion message, so a failure names the field that slipped through.
    assertEquals(key, reason, e.getMessage());
  }

  @Test public void appReleaseValidation() throws Exception {
    Phone.start();
    // An en entry in notes_i18n replaces the plain notes and each note gets a bullet; a de-only
    // entry falls back to notes.
    AppRelease release = AppRelease.parse(release().put("notes_i18n", new JSONObject().put("en", new JSONArray().put("One").put("Two"))).toString());
    assertEquals("• One\n• Two", release.notes);
    assertTrue(release.available());
    assertEquals("• Plain", AppRelease.parse(release().put("notes_i18n", new JSONObject().put("de", new JSONArray().put("Eins"))).toString()).notes);
    // A version_code of 28 or a min_sdk of 36 still parses but is not available.
    assertFalse(AppRelease.parse(release().put("version_code", 28).toString()).available());
    assertFalse(AppRelease.parse(release().put("min_sdk", 36).toString()).available());
    // Schema and app_id mismatches fail as release_app; bad formats or ranges fail as
    // release_invalid.
    rejected("release_app", "schema", 2);
    rejected("release_app", "app_id", "com.galvera.other");
    rejected("release_invalid", "version_name", "1.5");
    // Fractional or zero version codes and fractional apk_bytes, 999 or MAX_BYTES + 1 are
    // rejected, as are min_sdk 25 and 101.
    rejected("release_invalid", "version_code", 29.5);
    rejected("release_invalid", "version_code", 0);
    rejected("release_invalid", "apk_bytes", 5000.5);
    rejected("release_invalid", "apk_bytes", 999);
    rejected("release_invalid", "apk_bytes", AppRelease.MAX_BYTES + 1);
    rejected("release_invalid", "min_sdk", 25);
    rejected("release_invalid", "min_sdk", 101);
    // Uppercase hex, a certificate digest other than CERTIFICATE, and an apk_url naming a version
    // other than version_name are rejected.
    rejected("release_invalid", "sha256", "0123456789ABCDEF0123456789abcdef0123456789abcdef0123456789abcdef");
    rejected("release_invalid", "certificate_sha256", "00" + AppRelease.CERTIFICATE.substring(2));
    rejected("release_invalid", "apk_url", "https://release-host.example/downloads/sms-bridge-1.4.9.apk");
    // Eleven notes, or one note of 351 characters, fail as release_notes.
    rejected("release_notes", "notes", new JSONArray(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11")));
    char[] note = new char[351];
    Arrays.fill(note, 'n');
    rejected("release_notes", "notes", new JSONArray().put(new String(note)));
    assertEquals("release_size", assertThrows(Exception.class, () -> AppRelease.parse(null)).getMessage());
    char[] padding = new char[16 * 1024];
    Arrays.fill(padding, ' ');
    String big = release().toString() + new String(padding);
    // A null text, or an otherwise valid release padded with 16 KiB of spaces, fails as
    // release_size.
    assertEquals("release_size", assertThrows(Exception.class, () -> AppRelease.parse(big)).getMessage());
  }

  @Test public void privacyMaskOrderAndKinds() throws Exception {
    // The terms include an empty string, an uppercase term with a diacritic and one with a dot;
    // phone and email become tags, the 4-digit code becomes the bullet tag and the dashed
    // reference stays.
    JSONObject all = new JSONObject("{phone:true,email:true,otp:true,terms:['secret','','ÄBC','a.b']}");
    assertEquals("Call [phone], code [•••], ref 12-34-56, mail [email].",
        PrivacySettings.mask("Call +1 (555) 123-4567, code 4821, ref 12-34-56, mail a.b+c@mail.example.org.", all));
    // Without phone masking a 10-digit run is too long for the OTP rule and stays.
    assertEquals("Call 5551234567, code [•••], id 123456789",
        PrivacySettings.mask("Call 5551234567, code 4821, id 123456789", new JSONObject("{otp:true}")));
    // Terms match regardless of case, so ÄBC masks äbc and secret masks Secret; the dot in a.b is
    // literal, so axb stays, and A1234567 is left unmasked.
    assertEquals("[•••] word [•••], axb, A1234567", PrivacySettings.mask("Secret word äbc, axb, A1234567", all));
    String text = "Call 5551234567 at x@y.org, code 4821";
    // An empty term with every other kind off changes nothing.
    assertEquals(text, PrivacySettings.mask(text, new JSONObject("{terms:['']}")));
  }

  @Test public void otpClassifier() {
    assertTrue(OtpClassifier.possible("Bank", "482951"));
    // Digits joined to letters, a 9-digit order number, a numeric sender with plain text, null
    // input and words that merely contain code-like letters are not possible codes.
    assertFalse(OtpClassifier.possible("Bank", "Ref A12345 and 12345B"));
    assertFalse(OtpClassifier.possible("Shop", "Order 123456789 shipped"));
    assertFalse(OtpClassifier.possible("90901", "Your parcel has shipped"));
    assertFalse(OtpClassifier.possible(null, null));
    assertFalse(OtpClassifier.possible("Cafe", "Hotpot and barcode day, table 12"));
    // A code-like sender or a keyword, in Latin or non-Latin script, is enough without any digits.
    assertTrue(OtpClassifier.possible("VERIFY", "Hello"));
    assertTrue(OtpClassifier.possible(null, "Your OTP is ready"));
    assertTrue(OtpClassifier.possible("Bank", "Ваш код готов"));
    // Fullwidth digits and zero-width marks are normalized away.
    assertTrue(OtpClassifier.possible("Bank", "１２３４"));
    assertTrue(OtpClassifier.possible("Bank", "Use 12\u200b34"));
    assertTrue(OtpClassifier.possible("Bank", "pass\u200bword"));
  }

  @Test public void languageTagsAndTextFormatting() {
    Phone.start();
    assertEquals("pt", L.normalize("pt_BR"));
    assertEquals("zh", L.normalize("zh-Hant-TW"));
    assertEquals("de", L.normalize("DE"));
    assertEquals("id", L.normalize("in-ID"));
    assertEquals("he", L.normalize("iw"));
    assertEquals("en", L.normalize("xx-YY"));
    assertEquals("en", L.normalize(null));
    assertEquals("Queued: 3 · to review: 1", L.f("one_queue_counts", 3, 1));
    assertEquals("Queued: 3 · to review: {1}", L.f("one_queue_counts", 3));
    assertEquals("Queued: $1 · to review: \\", L.f("one_queue_counts", "$1", "\\"));
    assertThrows(IllegalArgumentException.class, () -> L.f("no_such_text"));
  }
}
