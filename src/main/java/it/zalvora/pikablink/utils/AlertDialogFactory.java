/*
 * Wraps the context in the custom dialog style and builds a message dialog. Its only button,
 * labelled with the close string, cancels it.
 */
package it.zalvora.pikablink.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import it.zalvora.pikablink.R;

/**
 * Builds the app's simple dialogs, in CustomAlertDialogStyle like BaseActivity's.
 */
public class AlertDialogFactory {

    public static AlertDialog getAlertDialogWithMessageOnly(Context context, int messageId) {
        // Resolves the string resource and delegates, so both overloads produce the same dialog.
        return getAlertDialogWithMessageOnly(context, context.getString(messageId));
    }

    /**
     * A dialog with just the message and a button that closes it.
     */
    public static AlertDialog getAlertDialogWithMessageOnly(Context context, String message) {
        // The theme wrapper, not the caller's own theme, decides how the dialog looks.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle));
        alertDialogBuilder.setMessage(message)
                .setNegativeButton(context.getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // cancel() rather than dismiss() also fires any cancel listener set on the
                        // returned dialog.
                        dialog.cancel();
                    }
                });
        return alertDialogBuilder.create();
    }
}
