/*
 * Two helpers that build an AlertDialog and show it at once. Neither returns the dialog, so a
 * caller cannot dismiss it from code.
 */
package com.belrenex.wardrobe.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogHelper {

    public interface ConfirmAction {
        void onConfirm();
    }

    /**
     * A "提示" dialog with 确定/取消; 确定 runs the action. dimAmount is how far the screen behind darkens (0..1).
     */
    public static void showConfirmDialog(Context context, CharSequence message, float dimAmount,
                                         final ConfirmAction action) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("提示")
                .setMessage(message)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // action is called without a null check, so it must be non-null by the
                        // time 确定 is tapped.
                        action.onConfirm();
                    }
                })
                .setNegativeButton("取消", null)
                .create();
        dialog.show();
        // The dim is set on the dialog's window after show. 0 leaves the screen behind undimmed
        // and 1 makes it fully dark.
        dialog.getWindow().setDimAmount(dimAmount);
    }

    /**
     * A message-only dialog (e.g. "正在提交，请稍后..."); it closes with its activity or by back.
     */
    public static void showMessageDialog(Context context, CharSequence message, float dimAmount) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .create();
        dialog.show();
        dialog.getWindow().setDimAmount(dimAmount);
    }
}
