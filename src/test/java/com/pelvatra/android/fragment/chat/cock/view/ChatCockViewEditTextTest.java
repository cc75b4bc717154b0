/*
 * Checks that ChatCockViewEditText advertises image content to keyboards yet turns away every
 * committed image. commitContent reports the image as handled, shows a notice toast and leaves the
 * text empty.
 */
package com.pelvatra.android.fragment.chat.cock.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.EditorInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatCockViewEditTextTest {

    @Test
    public void keyboardImagesAreOfferedButEveryCommitIsRefusedWithANotice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatCockViewEditText input = new ChatCockViewEditText(activity, null);
        activity.setContentView(input);

        EditorInfo editorInfo = new EditorInfo();
        InputConnection connection = input.onCreateInputConnection(editorInfo);
        // onCreateInputConnection fills editorInfo with the accepted MIME types, and GIF sits
        // third in that list.
        assertEquals("image/gif", EditorInfoCompat.getContentMimeTypes(editorInfo)[2]);

        InputContentInfo image = new InputContentInfo(Uri.parse("content://keyboard/sticker.gif"),
                new ClipDescription("sticker", new String[] {"image/gif"}));
        // A true result tells the keyboard that the content was consumed, even though nothing is
        // inserted.
        assertTrue(connection.commitContent(image, 0, null));
        assertEquals("해당기능은 지원하지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("", input.getText().toString());
    }
}
