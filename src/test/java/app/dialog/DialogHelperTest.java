/*
 * Checks DialogHelper under Robolectric. Each test gets a fresh activity and helper, and the
 * helper's listener records every reported code in codes. press finds the newest dialog, clicks or
 * cancels it, and drains the main looper before assertions read codes. Further tests check the
 * one-button confirm, that a finishing activity gets no dialog, and KeyboardUtil's show and hide.
 */
package app.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.pelvatra.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowInputMethodManager;

@RunWith(RobolectricTestRunner.class)
public class DialogHelperTest {
    private final List<Integer> codes = new ArrayList<>();
    private Activity activity;
    private DialogHelper helper;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new DialogHelper();
        helper.setListener((dialog, which) -> codes.add(which));
    }

    private AlertDialog press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Zero matches no AlertDialog button constant, so here it stands for cancelling the dialog
        // instead of clicking a button.
        if (button == 0) dialog.cancel(); else dialog.getButton(button).performClick();
        // Click and cancel callbacks are posted to the main looper; without idling, codes would
        // still be empty when the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void twoButtonsReportOneAndTwoAndCancelReportsMinusOne() {
        helper.showAlertButtons(activity, "Leave?", true, "OK", "Cancel");
        press(AlertDialog.BUTTON_POSITIVE);
        helper.showAlert(activity, "Title", "Leave?", true, "OK", "Cancel");
        press(AlertDialog.BUTTON_NEGATIVE);
        helper.showAlertButtons(activity, "Leave?", true, "OK", "Cancel");
        press(0);

        // The helper reports its own codes: positive gives 1 and negative gives 2, not the
        // platform's -1 and -2, and cancel gives -1.
        assertEquals(List.of(1, 2, -1), codes);
    }

    @Test
    public void confirmHasOneOkButtonReportingOne() {
        helper.showConfirm(activity, "Saved");
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("확인", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals(List.of(1), codes);
    }

    @Test
    public void aFinishingActivityGetsNoDialog() {
        activity.finish();

        // showConfirm returns null rather than a dialog once the activity is finishing.
        assertNull(helper.showConfirm(activity, "Saved"));
    }

    @Test
    public void keyboardUtilShowsThenHidesTheSoftKeyboard() {
        EditText input = new EditText(activity);
        activity.setContentView(input);
        ShadowInputMethodManager imm = shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));

        // The flag means hide: false shows the keyboard and true hides it.
        KeyboardUtil.hideOrShowKeyboard(input, false);
        assertTrue(imm.isSoftInputVisible());
        KeyboardUtil.hideOrShowKeyboard(input, true);
        assertFalse(imm.isSoftInputVisible());
    }
}
