/*
 * Helpers for text fields that move the cursor to the end of the text and can also focus the field
 * and ask the input method to show the keyboard.
 */
package yo.skyeraser.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class FieldUtils {
    /**
     * Puts the cursor at the end of the text.
     */
    public static void setCursor(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static void setCursorAndShowKeyboard(EditText editText) {
        setCursor(editText);
        // The cursor is placed first and focus taken before the keyboard request, so typing
        // continues after the existing text.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
}
