/*
 * Builds AlertDialogs from a title, an HTML description, an optional inflated layout and buttons,
 * and keeps the last one shown so closeDialogBox can dismiss it. Both showDialog variants and
 * showNoAutoCloseDialog go through show, and they differ only in whether the action button
 * dismisses the dialog. showLotteryDialog builds its own two-button dialog. Callers get the action
 * result through Callback and the lottery choice through LotteryCallback.
 */
package hu.welvirel.onlineradioapplication.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import hu.welvirel.onlineradioapplication.util.Callback;

import java.util.Map;

/**
 * One dialog at a time: a title, an HTML description, an optional layout under it and the
 * buttons. The callback gets 1 for the action button, or the checked item of a RadioGroup layout.
 */
public class DialogBoxService {

    private static final DialogBoxService instance = new DialogBoxService();
    /**
     * The most recently shown dialog of any kind; once a newer one is shown, an earlier dialog
     * that is still open can no longer be reached through closeDialogBox.
     */
    private AlertDialog dialog;

    /**
     * Receives the send and skip buttons of showLotteryDialog; each is called after the dialog has
     * closed itself.
     */
    public interface LotteryCallback {
        void onLotterySent();

        void onLotterySkipped();
    }

    public static DialogBoxService getInstance() {
        return instance;
    }

    /**
     * No extra values and no cancel button; the action button closes the dialog.
     */
    public void showDialog(Activity activity, String title, String description, String actionName, int layoutId, Callback<Integer> callback) {
        showDialog(activity, title, description, actionName, layoutId, callback, null, null);
    }

    public void showDialog(Activity activity, String title, String description, String actionName, int layoutId, Callback<Integer> callback, Map<String, String> values, String cancelName) {
        show(activity, title, description, actionName, layoutId, callback, values, cancelName, true);
    }

    /**
     * The action button leaves the dialog open; closeDialogBox closes it.
     */
    public void showNoAutoCloseDialog(Activity activity, String title, String description, String actionName, int layoutId, Callback<Integer> callback, Map<String, String> values) {
        show(activity, title, description, actionName, layoutId, callback, values, null, false);
    }

    public void showLotteryDialog(Activity activity, String title, String description, String sendName, String skipName, LotteryCallback callback) {
        // The listeners are given to the builder, so either button closes the dialog as well as
        // calling back.
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY))
                .setPositiveButton(sendName, (d, which) -> callback.onLotterySent())
                .setNegativeButton(skipName, (d, which) -> callback.onLotterySkipped())
                .show();
    }

    public void closeDialogBox() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void show(Activity activity, String title, String description, String actionName, int layoutId, Callback<Integer> callback, Map<String, String> values, String cancelName, boolean autoClose) {
        // A layoutId of 0 means no custom view.
        View content = layoutId == 0 ? null : activity.getLayoutInflater().inflate(layoutId, null);
        if (values != null) {
            // Each value is added to the text of the view whose id has the value's key as its name.
            for (Map.Entry<String, String> value : values.entrySet()) {
                TextView view = content.findViewById(activity.getResources().getIdentifier(value.getKey(), "id", activity.getPackageName()));
                // The value is appended, not substituted: a label "1 month" with the value "1,99
                // €" shows as "1 month - 1,99 €".
                view.setText(view.getText() + " - " + value.getValue());
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title)
                .setMessage(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY)).setView(content)
                .setPositiveButton(actionName, null);
        if (cancelName != null) {
            // With its null listener the cancel button just dismisses the dialog and never calls
            // back.
            builder.setNegativeButton(cancelName, null);
        }
        // getButton only returns the button once the dialog is shown, so show() has to come before
        // the listener is set.
        AlertDialog shown = builder.show();
        dialog = shown;
        shown.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (autoClose) {
                shown.dismiss();
            }
            if (callback != null) {
                // A RadioGroup gives the view id of its checked button, or -1 when none is
                // checked; any other content, or none, gives 1.
                callback.handle(content instanceof RadioGroup ? ((RadioGroup) content).getCheckedRadioButtonId() : 1);
            }
        });
    }
}
