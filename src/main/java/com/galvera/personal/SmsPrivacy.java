package com.galvera.personal;

/** Recognises Telegram login codes, which are never forwarded without the user's consent. */
final class SmsPrivacy {
  private SmsPrivacy() {}

  /**
   * True when the sender or the body names Telegram and OtpClassifier finds a code. The text is
   * normalized as OtpClassifier does, so zero-width marks cannot split the name.
   */
  static boolean blocks(String sender, String body) {
    return OtpClassifier.normalized(sender, body).contains("telegram") && OtpClassifier.possible(sender, body);
  }

  static String blocked() { return L.f("one_sensitive_blocked"); }
}
