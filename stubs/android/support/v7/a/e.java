// Stand-in for the Android support library (AlertDialog, shortened name); the builder hands on to
// the framework's AlertDialog.Builder.
package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class e {
    public static class a_2 {
        private final AlertDialog.Builder myBuilder;

        public a_2(Context context) {
            myBuilder = new AlertDialog.Builder(context);
        }

        public a_2 a(CharSequence title) {
            myBuilder.setTitle(title);
            return this;
        }

        public a_2 b(CharSequence message) {
            myBuilder.setMessage(message);
            return this;
        }

        public a_2 a(CharSequence text, DialogInterface.OnClickListener listener) {
            myBuilder.setPositiveButton(text, listener);
            return this;
        }

        public a_2 a(int textId, DialogInterface.OnClickListener listener) {
            myBuilder.setPositiveButton(textId, listener);
            return this;
        }

        public a_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
            myBuilder.setNegativeButton(text, listener);
            return this;
        }

        public a_2 b(int textId, DialogInterface.OnClickListener listener) {
            myBuilder.setNegativeButton(textId, listener);
            return this;
        }

        public a_2 a(boolean cancelable) {
            myBuilder.setCancelable(cancelable);
            return this;
        }

        public AlertDialog b() {
            return myBuilder.create();
        }

        public AlertDialog c() {
            return myBuilder.show();
        }
    }
}
