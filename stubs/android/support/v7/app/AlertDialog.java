// Stand-in for the Android support library (AlertDialog); the builder hands on to the
// framework's AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder myBuilder;

        public Builder(Context context) {
            myBuilder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(CharSequence title) {
            myBuilder.setTitle(title);
            return this;
        }

        public Builder setMessage(CharSequence message) {
            myBuilder.setMessage(message);
            return this;
        }

        public Builder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            myBuilder.setPositiveButton(text, listener);
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            myBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            myBuilder.setNegativeButton(text, listener);
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            myBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            myBuilder.setCancelable(cancelable);
            return this;
        }

        /**
         * Returns the framework AlertDialog, unlike the support library, whose create and show
         * return its own AlertDialog class.
         */
        public android.app.AlertDialog create() {
            return myBuilder.create();
        }

        public android.app.AlertDialog show() {
            return myBuilder.show();
        }
    }
}
