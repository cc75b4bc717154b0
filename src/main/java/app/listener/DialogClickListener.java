package app.listener;

import android.content.DialogInterface;

/**
 * Told which button of a DialogHelper dialog was pressed.
 */
public interface DialogClickListener {
    /**
     * which is the value the dialog passes to it.
     */
    void onClick(DialogInterface dialog, int which);
}
