/*
 * Hides the soft keyboard for the window holding the given view when hidden is true; otherwise
 * asks the input method to show it for that view.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public abstract class KeyboardUtil {

    public static void hideOrShowKeyboard(View input, boolean hidden){
        Context context = input.getContext();
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(hidden)
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        else
            imm.showSoftInput(input, 0);
    }
}
