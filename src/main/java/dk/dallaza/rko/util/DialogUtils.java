/*
 * Static helpers that build and immediately show AlertDialogs. The message and error variants
 * share one builder path: the dialog cannot be cancelled, and its single neutral button dismisses
 * it and then runs an optional callback. The exit dialog closes the given activity from its
 * button. The about and welcome dialogs inflate layouts as their content.
 */
package dk.dallaza.rko.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import dk.dallaza.rko.R;
import dk.dallaza.rko.widget.TextViewAnimator;

public class DialogUtils {

    public static AlertDialog showMessageDialog(Context context, String title, String message, String buttonLabel) {
        // Passing a null callback means the button only dismisses the dialog.
        return showMessageDialog(context, title, message, buttonLabel, null);
    }

    public static AlertDialog showMessageDialog(Context context, String title, String message, String buttonLabel, final Runnable onOkPressed) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        // With cancelling off, the back key cannot close the dialog, so the button is the only way
        // out and the callback cannot be skipped.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        // The dialog is dismissed first, so the callback runs after it has closed and may safely
        // open another dialog.
        alertDialogBuilder.setNeutralButton(buttonLabel, (dialog, which) -> {
            dialog.dismiss();
            if (onOkPressed != null) {
                onOkPressed.run();
            }
        });
        // show() both builds and displays the dialog; it is returned so callers can dismiss it
        // themselves later.
        return alertDialogBuilder.show();
    }

    public static AlertDialog showErrorDialog(Context context, String message) {
        return showErrorDialog(context, message, null);
    }

    public static AlertDialog showErrorDialog(Context context, String message, final Runnable onOkPressed) {
        // The error dialog is the message dialog with a fixed title and button label.
        return showMessageDialog(context, "Error", message, "Darn!", onOkPressed);
    }

    public static void showExitDialog(final Activity activity, String message) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(message);
        // The activity finishes only after the dialog is dismissed; because the dialog is not
        // cancellable, the user must leave through this button.
        alertDialogBuilder.setNeutralButton("Ok, exit", (dialog, which) -> {
            dialog.dismiss();
            activity.finish();
        });
        alertDialogBuilder.show();
    }

    public static void showAboutDialog(Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final LayoutInflater layoutInflater = activity.getLayoutInflater();

        alertDialogBuilder.setCustomTitle(layoutInflater.inflate(R.layout.about_title, null));

        final ViewGroup aboutView = (ViewGroup)layoutInflater.inflate(R.layout.about, null);
        alertDialogBuilder.setView(aboutView);
        alertDialogBuilder.setPositiveButton("Dismiss", (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();

        // The text reveal starts only after show(), so it works on views that are already part of
        // the displayed dialog.
        TextViewAnimator.revealTextViews(activity, aboutView);
    }

    public static void showWelcomeTipsDialog(final Activity activity) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("First-time TIP!");
        alertDialogBuilder.setCancelable(false);
        // Inflated with no parent, because the builder places the view inside the dialog itself.
        alertDialogBuilder.setView(activity.getLayoutInflater().inflate(R.layout.welcome_tip, null));
        alertDialogBuilder.setPositiveButton("Ok, get on with it!", (dialog, which) -> dialog.dismiss());
        alertDialogBuilder.show();
    }
}
