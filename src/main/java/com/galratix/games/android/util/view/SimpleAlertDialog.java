/*
 * Builds an AlertDialog with one or two buttons from values fixed in the constructor. The second
 * button is added only when its label is not null. Each button closes the dialog first and then
 * runs its Runnable. Since the dialog cannot be cancelled, these buttons are its only way out.
 */
package com.galratix.games.android.util.view;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 閉じられないダイアログ (戻るキーや外側のタップでは閉じません). ボタンの処理はダイアログを閉じた後、UIスレッドで行います.
 */
public class SimpleAlertDialog {

    private final String title;
    private final String message;
    private final String buttonLabel;
    private final Runnable onButton;
    private final String button2Label;
    private final Runnable onButton2;

    public SimpleAlertDialog(String title, String message, String buttonLabel, Runnable onButton) {
        // The one-button form passes null for the second label, so no negative button is added.
        this(title, message, buttonLabel, onButton, null, null);
    }

    public SimpleAlertDialog(String title, String message, String buttonLabel, Runnable onButton,
                             String button2Label, Runnable onButton2) {
        this.title = title;
        this.message = message;
        this.buttonLabel = buttonLabel;
        this.onButton = onButton;
        this.button2Label = button2Label;
        this.onButton2 = onButton2;
    }

    /**
     * UIスレッドで呼び出してください.
     */
    public void show(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonLabel, (dialog, which) -> {
                    // Dismissing first means the dialog is already gone when the Runnable runs,
                    // even if it starts another screen or shows another dialog.
                    dialog.dismiss();
                    onButton.run();
                });
        // When a second label is given, its Runnable must not be null, because the click handler
        // calls it without a check.
        if (button2Label != null) {
            builder.setNegativeButton(button2Label, (dialog, which) -> {
                dialog.dismiss();
                onButton2.run();
            });
        }
        builder.show();
    }
}
