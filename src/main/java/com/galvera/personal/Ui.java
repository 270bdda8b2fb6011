package com.galvera.personal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.text.DateFormat;
import java.util.Date;

/** Shared view helpers for the screens, which are all built in code. */
final class Ui {
  static final int BG = Color.rgb(243, 246, 245);
  static final int INK = Color.rgb(24, 33, 38);
  static final int MUTED = Color.rgb(92, 105, 112);
  static final int NAVY = Color.rgb(16, 42, 67);
  static final int TEAL = Color.rgb(0, 121, 107);
  static final int MINT = Color.rgb(110, 220, 190);

  private Ui() {}

  static int dp(Context context, int value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  static LinearLayout column(Context context) {
    LinearLayout column = new LinearLayout(context);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  /** Pads the view by the given pixels plus the system bars, which the window doesn't keep clear. */
  static void insets(Context context, View view, int padding) {
    view.setPadding(padding, padding, padding, padding);
    ViewCompat.setOnApplyWindowInsetsListener(view, (target, insets) -> {
      Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
      target.setPadding(padding + bars.left, padding + bars.top, padding + bars.right, padding + bars.bottom);
      return insets;
    });
  }

  static TextView text(Context context, String value, int sp, int colour, boolean bold) {
    TextView text = new TextView(context);
    text.setText(value);
    text.setTextSize(sp);
    text.setTextColor(colour);
    if (bold) text.setTypeface(Typeface.DEFAULT_BOLD);
    return text;
  }

  static TextView addText(LinearLayout parent, String value, int sp, int colour, boolean bold) {
    TextView text = text(parent.getContext(), value, sp, colour, bold);
    parent.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    return text;
  }

  static LinearLayout card(Context context, LinearLayout parent, int colour) {
    LinearLayout card = column(context);
    int pad = dp(context, 16);
    card.setPadding(pad, pad, pad, pad);
    card.setBackground(shape(context, colour, 18));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 0, 0, dp(context, 12));
    parent.addView(card, params);
    return card;
  }

  /** Primary buttons are filled teal, the others white with navy text; disabled ones turn grey. */
  static Button button(Context context, String label, boolean primary, Runnable action) {
    Button button = new Button(context);
    button.setText(label);
    button.setAllCaps(false);
    button.setMinHeight(dp(context, 48));
    int[][] states = {{-android.R.attr.state_enabled}, {}};
    button.setTextColor(new ColorStateList(states, new int[] {MUTED, primary ? Color.WHITE : NAVY}));
    GradientDrawable background = shape(context, Color.TRANSPARENT, 14);
    background.setColor(new ColorStateList(states,
        new int[] {Color.rgb(214, 220, 222), primary ? TEAL : Color.WHITE}));
    if (!primary) background.setStroke(dp(context, 1), Color.rgb(190, 203, 207));
    button.setBackground(background);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  static void addButton(LinearLayout parent, Button button) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, dp(parent.getContext(), 8), 0, 0);
    parent.addView(button, params);
  }

  static GradientDrawable shape(Context context, int colour, int radiusDp) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(colour);
    shape.setCornerRadius(dp(context, radiusDp));
    return shape;
  }

  /** Date and time in the interface language; 0 means never. */
  static String time(long millis) {
    if (millis == 0) return "—";
    return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, L.locale())
        .format(new Date(millis));
  }
}
