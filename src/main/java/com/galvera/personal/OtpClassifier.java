/*
 * Guesses whether an SMS may carry a one-time code, either from a standalone run of 4 to 8 digits
 * in the body or from a keyword found in the sender plus the body. Both kinds of text are
 * normalized first so that look-alike characters and hidden format characters do not defeat the
 * patterns.
 */
package com.galvera.personal;

import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/** Classifies SMS text without persisting the matched value or the body. */
final class OtpClassifier {
    /**
     * The lookarounds forbid a letter or digit on either side, so "Code 482951." matches but
     * "A482951" and the nine-digit "123456789" do not.
     */
    private static final Pattern DIGITS =
            Pattern.compile("(?<![\\p{L}\\p{N}])\\p{Nd}{4,8}(?![\\p{L}\\p{N}])");
    /**
     * Some alternatives are word-bounded while others match as substrings, so "verif" also matches
     * "verification".
     */
    private static final Pattern WORDS = Pattern.compile(
            "\\botp\\b|one[ -]?time|verif|authent|security code|\\bcode\\b|password|passcode"
                    + "|pin code|\u043a\u043e\u0434|\u043f\u0430\u0440\u043e\u043b|\u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0436"
                    + "|c\u00f3digo|codigo|senha|contrase\u00f1a|einmal|kennwort"
                    + "|\u78ba\u8a8d|\u8a8d\u8a3c|\u9a8c\u8bc1\u7801|\u9a57\u8b49\u78bc"
                    + "|\u092a\u093e\u0938\u0935\u0930\u094d\u0921|\u0938\u0924\u094d\u092f\u093e\u092a\u0928|\u0915\u094b\u0921"
                    + "|\u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1|\u0995\u09cb\u09a1"
                    + "|\u0631\u0645\u0632|\u062a\u062d\u0642\u0642|\u0643\u0648\u062f|kata sandi|kode",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

    /**
     * A null body counts as empty, and either pattern alone is enough for a true result.
     */
    static boolean possible(String sender, String body) {
        // Digits count in the body alone: a short-code sender such as "90901" is no code.
        return DIGITS.matcher(normalized(null, body)).find() || WORDS.matcher(normalized(sender, body)).find();
    }

    static String normalized(String sender, String body) {
        // NFKC folds compatibility forms such as full-width digits into ASCII digits. The newline
        // keeps a keyword from straddling the sender and the body.
        String text = Normalizer.normalize((sender == null ? "" : sender) + "\n"
                + (body == null ? "" : body), Normalizer.Form.NFKC);
        // Removing format characters such as zero-width joiners lets a word split by them still
        // match.
        return text.replaceAll("\\p{Cf}", "").toLowerCase(Locale.ROOT);
    }
}
