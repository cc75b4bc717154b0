/*
 * Text field that announces image content types to the keyboard and then turns away every image
 * the keyboard commits, showing a short notice instead.
 */
package com.pelvatra.android.fragment.chat.cock.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import androidx.appcompat.widget.AppCompatEditText;

public class ChatCockViewEditText  extends AppCompatEditText {

    public ChatCockViewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
        final InputConnection ic = super.onCreateInputConnection(editorInfo);

        // 첨부할 수 있는 이미지 타입을 설정
        EditorInfoCompat.setContentMimeTypes(editorInfo, new String[] {"image/*", "image/png", "image/gif", "image/jpeg"});

        // Every content commit from the keyboard is routed to onCommitUnsupported.
        return InputConnectionCompat.createWrapper(ic, editorInfo, (inputContentInfo, flags, opts) -> {
            return onCommitUnsupported(inputContentInfo, flags, opts);
        });
    }

    /**
     * Returning true reports the content as handled, so the keyboard does not fall back to
     * inserting it another way; nothing is read from it.
     */
    private boolean onCommitUnsupported(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        Toast.makeText(getContext(), "해당기능은 지원하지 않습니다.", Toast.LENGTH_SHORT).show();
        return true;
    }
}
