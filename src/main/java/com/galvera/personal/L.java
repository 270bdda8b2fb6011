/*
 * Resolves and applies the interface language. The user's choice ("auto" or one of CODES) is kept
 * in the "interface_language" preferences, and strings are looked up through a cached Resources
 * built for that language. init must run first: t and f use the stored application context, while
 * locale falls back to English before init. wrap gives each LocalizedActivity a context in the
 * chosen language, and choose stores a new choice and recreates the activity.
 */
package com.galvera.personal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Immediate in-app language selection layered over Android's per-context resources. */
final class L {
  /**
   * CODES and NAMES are parallel arrays; the picker puts "auto" at position 0, so position p maps
   * to CODES[p - 1].
   */
  static final String[] CODES = {"en", "ru", "es", "pt", "fr", "de", "zh", "hi", "ar", "bn", "ja", "id", "he"};
  static final String[] NAMES = {
    "English", "Русский", "Español", "Português", "Français", "Deutsch",
    "中文", "हिन्दी", "العربية", "বাংলা", "日本語", "Bahasa Indonesia", "עברית"
  };

  private static Context app;
  /**
   * Volatile so the double-checked lock in t publishes a fully built set.
   */
  private static volatile ResourceSet resources;

  static void init(Context c) {
    app = c.getApplicationContext();
    // Dropping the cache makes the next t call rebuild it against the new context.
    resources = null;
  }

  static String normalize(String tag) {
    // Only the language part is kept: "pt_BR" becomes "pt-br", then "pt". A null tag becomes "",
    // which falls through to "en".
    String language = tag == null ? "" : tag.toLowerCase(Locale.ROOT)
        .replace('_', '-').split("-", 2)[0];
    // Older ISO codes that Java's Locale can still report are mapped to the codes in CODES.
    if (language.equals("in")) language = "id";
    if (language.equals("iw")) language = "he";
    for (String code : CODES) if (code.equals(language)) return language;
    // Any unsupported language, e.g. "it", falls back to English.
    return "en";
  }

  static String selected(Context c) {
    return c.getSharedPreferences("interface_language", Context.MODE_PRIVATE)
        .getString("language", "auto");
  }

  static String code(Context c) {
    String value = selected(c);
    String tag = value.equals("auto")
        ? c.getResources().getConfiguration().getLocales().get(0).toLanguageTag()
        : value;
    return normalize(tag);
  }

  static Locale locale() {
    return Locale.forLanguageTag(app == null ? "en" : code(app));
  }

  static String f(String name, Object... arguments) {
    // Looks a string up by resource name. It replaces each {n} with arguments[n] and leaves
    // placeholders with no argument as they are: "{0} of {1}" with one argument "3" gives "3 of
    // {1}". quoteReplacement keeps $ and \ in arguments literal.
    int resourceId = app.getResources().getIdentifier(name, "string", app.getPackageName());
    if (resourceId == 0) throw new IllegalArgumentException("Missing interface text: " + name);
    Matcher matcher = Pattern.compile("\\{(\\d+)\\}").matcher(t(resourceId));
    StringBuffer formatted = new StringBuffer();
    while (matcher.find()) {
      int index = Integer.parseInt(matcher.group(1));
      matcher.appendReplacement(formatted, Matcher.quoteReplacement(
          index < arguments.length ? String.valueOf(arguments[index]) : matcher.group()));
    }
    matcher.appendTail(formatted);
    return formatted.toString();
  }

  /** Version name without a trailing ".0". */
  static String version() {
    return BuildConfig.VERSION_NAME.replaceFirst("\\.0$", "");
  }

  /** Applies the selected interface language to the given context. */
  static Context wrap(Context base) {
    return withLanguage(base, code(base));
  }

  private static Context withLanguage(Context base, String code) {
    // The configuration is copied so base's own stays untouched; setting the layout direction too
    // makes RTL languages mirror the layout.
    Configuration configuration = new Configuration(base.getResources().getConfiguration());
    Locale newLocale = Locale.forLanguageTag(code);
    configuration.setLocale(newLocale);
    configuration.setLayoutDirection(newLocale);
    return base.createConfigurationContext(configuration);
  }

  /** Looks up a string in the selected language, caching the localized resources. */
  static String t(int id) {
    if (app == null) throw new IllegalStateException("interface_not_initialized");
    // The language is recomputed on each call, so a changed choice rebuilds the cache on the next
    // lookup.
    String language = code(app);
    ResourceSet current = resources;
    if (current == null || !language.equals(current.language)) synchronized (L.class) {
      current = resources;
      if (current == null || !language.equals(current.language)) {
        current = new ResourceSet(language, withLanguage(app, language).getResources());
        resources = current;
      }
    }
    return current.values.getString(id);
  }

  /** Shows the language picker and applies the chosen language. */
  static void choose(Activity activity) {
    String[] labels = new String[NAMES.length + 1];
    labels[0] = t(R.string.language_auto);
    System.arraycopy(NAMES, 0, labels, 1, NAMES.length);
    String current = selected(activity);
    // A stored value outside CODES, including "auto", checks position 0.
    int checked = 0;
    for (int i = 0; i < CODES.length; i++) {
      if (CODES[i].equals(current)) checked = i + 1;
    }
    new AlertDialog.Builder(activity)
        .setTitle(t(R.string.language_title))
        .setSingleChoiceItems(labels, checked, (dialog, position) -> {
          activity.getSharedPreferences("interface_language", Context.MODE_PRIVATE)
              .edit()
              .putString("language", position == 0 ? "auto" : CODES[position - 1])
              .apply();
          dialog.dismiss();
          BridgeService.wake();
          activity.recreate();
        })
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  private static final class ResourceSet {
    final String language;
    final Resources values;

    ResourceSet(String language, Resources values) {
      this.language = language;
      this.values = values;
    }
  }
}
