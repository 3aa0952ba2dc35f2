/*
 * Thin builder over AlertDialog.Builder. Each setter forwards at once and returns itself for
 * chaining, and build creates the dialog without showing it. Submit becomes the positive button
 * and cancel the negative one.
 */
package com.brirator.widget.alert;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A two-button message dialog on android.app.AlertDialog.
 */
public class UIAlertDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        public Builder setSubmitClickListener(String text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setCancelClickListener(String text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        // false: neither a touch outside nor back closes it, so one of the buttons must be picked.
        public Builder allowOutsideDismiss(boolean allow) {
            builder.setCancelable(allow);
            return this;
        }

        /**
         * The caller still has to call show. Calling a setter twice before this keeps only the
         * last text and listener.
         */
        public AlertDialog build() {
            return builder.create();
        }
    }
}
