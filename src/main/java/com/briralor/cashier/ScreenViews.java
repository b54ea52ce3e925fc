package com.briralor.cashier;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The views that screens build in code: cards, figure rows, headings, text lines and the form and
 * error line of their dialogs, sized in dp of the screen's display. A screen holds one in a field;
 * it reads the screen's resources only when it builds a view.
 */
final class ScreenViews {

    private final Context context;

    ScreenViews(Context context) {
        this.context = context;
    }

    /** A card_tab card across the width, padded padX/padY dp, with a 6dp gap below it. */
    LinearLayout card(int padX, int padY) {
        LinearLayout card = new LinearLayout(context);
        card.setBackgroundResource(R.drawable.card_tab);
        card.setPadding(dp(padX), dp(padY), dp(padX), dp(padY));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(6);
        card.setLayoutParams(lp);
        return card;
    }

    /** A card with the label on the left and the value large and bold, in color, on the right. */
    LinearLayout bigRow(String label, String value, int color) {
        LinearLayout row = card(12, 10);
        row.addView(text(label, 14, false, context.getResources().getColor(R.color.brandSubtitle)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text(value, 18, true, color));
        return row;
    }

    /** A plain line: the label on the left, the value on the right. */
    LinearLayout lineRow(String label, String value) {
        LinearLayout row = new LinearLayout(context);
        row.setPadding(0, dp(4), 0, dp(4));
        row.addView(text(label, 14, false, context.getResources().getColor(R.color.brandSlate)),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(text(value, 14, false, context.getResources().getColor(R.color.brandSlate)));
        return row;
    }

    TextView heading(String s) {
        TextView t = text(s, 16, true, context.getResources().getColor(R.color.brandSlate));
        t.setPadding(0, dp(18), 0, dp(4));
        return t;
    }

    TextView text(String s, int sp, boolean bold, int color) {
        TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        if (bold) t.setTypeface(null, Typeface.BOLD);
        return t;
    }

    /** The body of a dialog's form: fields one under the other. */
    LinearLayout form() {
        LinearLayout form = new LinearLayout(context);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(dp(20), dp(8), dp(20), 0);
        return form;
    }

    /** A form's error line, hidden until showError. */
    TextView errorView() {
        TextView t = text("", 13, false, context.getResources().getColor(R.color.brandDanger));
        t.setVisibility(View.GONE);
        return t;
    }

    static void showError(TextView errorText, String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    int dp(int v) {
        return (int) (v * context.getResources().getDisplayMetrics().density);
    }
}
