/*
 * Wraps a Dialog built in code: a title, a scrolling monospaced message, a progress bar and an OK
 * button that dismisses it. Callers set the texts with setStatus and switch between progress and
 * button with the show methods. show and dismiss check isShowing, so repeated calls do nothing.
 */
package com.caltaTia.pinpad;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The dialog a transaction shows: a title, a message (the receipt at the end), a progress bar
 * while the pinpad works and a close button once it is done. Outside an activity (from a service)
 * it opens as an overlay window.
 */
public class TransactionDialog {
    private final Dialog dialog;
    private final TextView title;
    private final TextView message;
    private final ProgressBar progress;
    private final Button button;

    public TransactionDialog(Context ctx) {
        dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches don't close it; only the button or dismiss do.
        dialog.setCancelable(false);
        // From API 26 a window outside an activity needs the overlay type, and the app must hold
        // the overlay permission; below 26 the type is left as is.
        if (!inActivity(ctx) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        title = new TextView(ctx);
        title.setTextSize(18);
        message = new TextView(ctx);
        // Monospace keeps the receipt's space-padded columns aligned.
        message.setTypeface(android.graphics.Typeface.MONOSPACE);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(message);
        progress = new ProgressBar(ctx);
        button = new Button(ctx);
        button.setText(ctx.getString(R.string.ok));
        button.setOnClickListener(v -> dismiss());
        layout.addView(title);
        layout.addView(progress);
        // Height 0 with weight 1 gives the scroll the room left over, so the button stays on
        // screen under a long receipt.
        layout.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(button);
        dialog.setContentView(layout);
    }

    private static boolean inActivity(Context ctx) {
        // Unwraps ContextWrapper layers, so a wrapper around an activity still counts, while a
        // service or application context ends as false.
        while (ctx instanceof ContextWrapper) {
            if (ctx instanceof Activity) return true;
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return false;
    }

    public void show() {
        if (!dialog.isShowing()) dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Status 0 is the start, 1 a message from the pinpad, 2 an error, 5 the end of the operation.
     */
    public void setStatus(int status, String titleText, String messageText) {
        // Only status 0 with an empty title shows the placeholder; other statuses show the title
        // as given, even when empty.
        title.setText(status == 0 && titleText.isEmpty() ? "..." : titleText);
        message.setText(messageText);
    }

    public void showProgressButton() {
        progress.setVisibility(View.VISIBLE);
        button.setVisibility(View.GONE);
    }

    public void showOkButton() {
        progress.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Same layout as showOkButton.
     */
    public void showReceiptButton() {
        showOkButton();
    }
}
