/*
 * Gives every screen a shared Volley queue, a calculator bottom sheet that edits an amount field,
 * and thin wrappers over the ad calls. The calculator keeps one StringBuilder that every button
 * listener changes before calling refresh, which re-renders the text and its live value. evaluate
 * reads that text left to right with BigDecimal. It folds × and ÷ into the current term and adds
 * each finished term to a running total on + or -. Fragments such as DashboardFragment use the
 * static requestQueue and tag their requests so they can cancel them later.
 */
package com.torlarix.loadtime;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.math.BigDecimal;
import java.math.RoundingMode;

import adnetwork.AdStandIn;

/**
 * Base of every screen: the app's one request queue, the calculator sheet for amount fields, and
 * the ad placements, which go to the ad network (here its stand-in in stubs/ads).
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * The order must match operatorIds, because button i maps to OPERATORS.charAt(i). evaluate and
     * lastNumberStart treat any of these characters as a number separator.
     */
    private static final String OPERATORS = "+-×÷";

    /**
     * Static so the queue outlives each activity. It is created lazily, and callers reach it only
     * through requestQueue(Context).
     */
    private static RequestQueue requestQueue;

    /** The one request queue of the app, started on first use and kept for the app's life. */
    public static synchronized RequestQueue requestQueue(Context context) {
        // The application context is used so the static queue never holds on to the activity that
        // first asked for it.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Opens the calculator sheet. × and ÷ go before + and -, a number followed by % is divided by
     * 100, and "যোগ করুন" puts the result into the given field.
     */
    public void showCalculator(EditText target) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        View view = getLayoutInflater().inflate(R.layout.layout_calculator, null);
        dialog.setContentView(view);

        TextView tvExpression = view.findViewById(R.id.tv_expression);
        TextView tvResult = view.findViewById(R.id.tv_result);
        // Starts from the field's current text, so opening the sheet on "250" continues that
        // amount. Text that does not parse makes the live result show empty.
        StringBuilder expression = new StringBuilder(target.getText().toString().trim());

        // Shared by all listeners: shows the raw expression, and shows an empty result line
        // whenever evaluate returns null.
        Runnable refresh = () -> {
            tvExpression.setText(expression);
            String result = evaluate(expression.toString());
            tvResult.setText(result == null ? "" : result);
        };

        // The array index equals the digit, so button i appends String.valueOf(i).
        int[] digitIds = {R.id.btn_0, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4,
                R.id.btn_5, R.id.btn_6, R.id.btn_7, R.id.btn_8, R.id.btn_9};
        for (int i = 0; i < digitIds.length; i++) {
            // Copied into a per-iteration local because the lambda cannot capture the changing
            // loop variable i.
            String digit = String.valueOf(i);
            view.findViewById(digitIds[i]).setOnClickListener(v -> {
                expression.append(digit);
                refresh.run();
            });
        }

        view.findViewById(R.id.btn_dot).setOnClickListener(v -> {
            // একটি সংখ্যায় একটিই দশমিক
            String current = expression.substring(lastNumberStart(expression));
            if (!current.contains(".") && !current.contains("%")) {
                // When no number has been started (empty text or just after an operator), "0." is
                // written so a number never begins with a bare dot. A number ending in % accepts
                // no dot.
                expression.append(current.isEmpty() ? "0." : ".");
                refresh.run();
            }
        });

        int[] operatorIds = {R.id.btn_plus, R.id.btn_sub, R.id.btn_mul, R.id.btn_div};
        for (int i = 0; i < operatorIds.length; i++) {
            char operator = OPERATORS.charAt(i);
            view.findViewById(operatorIds[i]).setOnClickListener(v -> {
                // An operator cannot start the expression, so the first number is never signed
                // from the keypad.
                if (expression.length() == 0) return;
                // পরপর দুটি অপারেটর হলে আগেরটা বদলে যায়
                if (OPERATORS.indexOf(expression.charAt(expression.length() - 1)) >= 0) {
                    expression.setLength(expression.length() - 1);
                }
                expression.append(operator);
                refresh.run();
            });
        }

        view.findViewById(R.id.btn_percent).setOnClickListener(v -> {
            // % is accepted only right after a digit, so "5%%" cannot occur; parseNumber strips
            // exactly one trailing %.
            if (expression.length() > 0 && Character.isDigit(expression.charAt(expression.length() - 1))) {
                expression.append('%');
                refresh.run();
            }
        });

        view.findViewById(R.id.btn_ac).setOnClickListener(v -> {
            expression.setLength(0);
            refresh.run();
        });

        view.findViewById(R.id.btn_backspace).setOnClickListener(v -> {
            if (expression.length() > 0) {
                expression.setLength(expression.length() - 1);
                refresh.run();
            }
        });

        view.findViewById(R.id.btn_equal).setOnClickListener(v -> {
            // On null (for example after dividing by zero) the expression is left as typed so the
            // user can correct it, and refresh shows an empty result.
            String result = evaluate(expression.toString());
            if (result != null) {
                expression.setLength(0);
                // Replacing the text with its value lets further input continue from it. For
                // example, "120+30×2" becomes "180".
                expression.append(result);
            }
            refresh.run();
        });

        view.findViewById(R.id.btn_add_now).setOnClickListener(v -> {
            String result = evaluate(expression.toString());
            if (result == null) {
                // An invalid expression keeps the sheet open with an error in the result line and
                // leaves the target field unchanged.
                tvResult.setText("ভুল হিসাব");
                return;
            }
            target.setText(result);
            target.setSelection(result.length());
            dialog.dismiss();
        });

        // Initial render, so a prefilled field shows its value and result as soon as the sheet
        // opens.
        refresh.run();
        dialog.show();
    }

    /**
     * Scans back to the last operator. It returns 0 when there is none, and expression.length()
     * when the text ends in an operator, which makes the caller's substring empty.
     */
    private static int lastNumberStart(CharSequence expression) {
        int i = expression.length();
        while (i > 0 && OPERATORS.indexOf(expression.charAt(i - 1)) < 0) i--;
        return i;
    }

    /**
     * Returns the value of an expression such as "120+30×2" ("180"), or null when it is empty,
     * malformed or divides by zero. A trailing operator is ignored.
     */
    private static String evaluate(String expression) {
        // This lets a live result show mid-entry. For example, "120+" evaluates as "120".
        if (!expression.isEmpty() && OPERATORS.indexOf(expression.charAt(expression.length() - 1)) >= 0) {
            expression = expression.substring(0, expression.length() - 1);
        }
        if (expression.isEmpty()) return null;

        // total holds the sum of finished terms, and term holds the current chain of × and ÷.
        // pending is the operator before the number being read and starts as '+'.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal term = null;
        char pending = '+';
        int start = 0;
        // i runs one past the end so the last number is flushed when i == length.
        for (int i = 0; i <= expression.length(); i++) {
            if (i < expression.length() && OPERATORS.indexOf(expression.charAt(i)) < 0) continue;
            // An empty or non-numeric piece, such as the one before a leading operator, makes the
            // whole result null.
            BigDecimal number = parseNumber(expression.substring(start, i));
            if (number == null) return null;
            switch (pending) {
                case '×':
                    // term is non-null here because the first pending is '+', which sets term
                    // before any × or ÷ can be pending.
                    term = term.multiply(number);
                    break;
                case '÷':
                    if (number.signum() == 0) return null;
                    // Keeps 10 decimal places so chains stay close. For example, 10÷3×3 gives
                    // 3.3333333333×3 = 9.9999999999, which the final rounding turns into "10".
                    term = term.divide(number, 10, RoundingMode.HALF_UP);
                    break;
                default:
                    if (term != null) total = total.add(term);
                    // + and - close the previous term into total and start a new one, with '-'
                    // stored as a negated term. Trace of "120+30×2": term=120; at '+' total=120
                    // and term=30; at '×' term=60; the result is 180.
                    term = pending == '-' ? number.negate() : number;
            }
            if (i < expression.length()) pending = expression.charAt(i);
            start = i + 1;
        }
        // Rounded HALF_UP to 2 decimals; stripTrailingZeros turns "180.00" into "180".
        BigDecimal result = total.add(term).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        // A zero result is always returned as "0", e.g. for "5-5". toPlainString avoids the
        // exponent form, such as "1E+2", that stripTrailingZeros gives for 100.
        return result.signum() == 0 ? "0" : result.toPlainString();
    }

    private static BigDecimal parseNumber(String text) {
        // One trailing % divides by 100, so "200×50%" is 100, while "200+10%" is 200.1, since the
        // percent applies to 1, not to the previous term.
        boolean percent = text.endsWith("%");
        if (percent) text = text.substring(0, text.length() - 1);
        try {
            BigDecimal number = new BigDecimal(text);
            // Dividing by 100 always terminates, so divide without a scale cannot throw here.
            return percent ? number.divide(BigDecimal.valueOf(100)) : number;
        } catch (NumberFormatException e) {
            // Text BigDecimal rejects, such as an empty piece or stray characters from the
            // prefilled field, becomes null, and evaluate passes that on.
            return null;
        }
    }

    /**
     * Both inline formats go to AdStandIn.showInline with the caller's container and differ only
     * in the format string.
     */
    public void showBannerAd(String placement, FrameLayout container) {
        AdStandIn.showInline(this, "banner", placement, container);
    }

    public void showBannerListAd(String placement, FrameLayout container) {
        AdStandIn.showInline(this, "list", placement, container);
    }

    public void showRewardedAd(String placement) {
        // The close callback is empty, so nothing follows the rewarded ad.
        AdStandIn.showFullScreen("rewarded", placement, () -> { });
    }

    /** Shows the interstitial placement and, when finish is true, closes this screen once it has closed. */
    public void showAdAndFinish(String placement, boolean finish) {
        // finish() runs inside the close callback, so the screen stays until the ad has closed.
        AdStandIn.showFullScreen("interstitial", placement, () -> {
            if (finish) finish();
        });
    }
}
