/*
 * Builder whose public fields callers set directly before calling show(), which turns them into a
 * non-cancelable AlertDialog. Each button's View listener is wrapped in a DialogInterface listener
 * that passes the clicked Button as the view. AlertDialog closes itself after the wrapper runs.
 */
package minisdk.internal.gamecenter.core.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class DialogUtils {

    public static class Builder {

        public String message;
        public View view;
        public String positiveText;
        public View.OnClickListener positiveListener;
        public String negativeText;
        public View.OnClickListener negativeListener;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 有文字的按钮才显示；点击后执行其监听（若有）并关闭对话框
         */
        public AlertDialog show() {
            // Not cancelable, so back and outside touches do nothing. With neither button text
            // set, the user cannot close the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setCancelable(false)
                    .setMessage(message)
                    .setView(view);
            // A button is added only when its text is set. A listener without text is ignored, and
            // text without a listener still closes the dialog.
            if (positiveText != null) {
                builder.setPositiveButton(positiveText, onClick(positiveListener));
            }
            if (negativeText != null) {
                builder.setNegativeButton(negativeText, onClick(negativeListener));
            }
            return builder.show();
        }

        private static DialogInterface.OnClickListener onClick(final View.OnClickListener listener) {
            return new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, and getButton maps it back
                        // to the button that was clicked.
                        listener.onClick(((AlertDialog) dialog).getButton(which));
                    }
                }
            };
        }
    }
}
