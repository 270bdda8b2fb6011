package com.galvera.personal;

import java.text.Normalizer;
import java.util.Locale;

/** Recognises Telegram login codes, which are never forwarded without the user's consent. */
final class SmsPrivacy {
  private SmsPrivacy() {}

  /**
   * True when the sender or the body names Telegram and OtpClassifier finds a code. Null counts as
   * empty; the text is normalized as OtpClassifier does, so zero-width marks cannot split the name.
   */
  static boolean blocks(String sender, String body) {
    String text = Normalizer.normalize((sender == null ? "" : sender) + "\n"
        + (body == null ? "" : body), Normalizer.Form.NFKC);
    text = text.replaceAll("\\p{Cf}", "").toLowerCase(Locale.ROOT);
    return text.contains("telegram") && OtpClassifier.possible(sender, body);
  }

  static String blocked() { return L.f("one_sensitive_blocked"); }
}
