/*
 * Edit field that rejects the characters &, < and >. It deletes such a character as it is entered
 * and shows a toast naming the removed character. uncleanChar and isClean check the whole current
 * text for these characters.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.lanmelin.R;

public class RestrictedEditText extends EditText {
    private boolean editing;

    public RestrictedEditText(Context context) {
        super(context);
    }

    public RestrictedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RestrictedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // setTextKeepState below fires onTextChanged again; the flag keeps that nested call from
        // checking again.
        if (!editing) {
            editing = true;
            // Only the character now at start is examined. When text is removed from the end,
            // start equals the length and nothing is read.
            if (start < text.length()) {
                char newChar = getText().charAt(start);
                if (isRestricted(newChar)) {
                    setTextKeepState(getText().delete(start, start + 1));
                    Toast.makeText(getContext(), getContext().getString(R.string.restricted_character, newChar), Toast.LENGTH_SHORT).show();
                }
            }
            editing = false;
        }
    }

    public boolean isClean() {
        return uncleanChar() == null;
    }

    public Character uncleanChar() {
        Character out = null;

        String s = getText().toString();
        // Scans from the end, so the last restricted character in the text is the one returned.
        for (int i = s.length() - 1; i >= 0; i--) {
            char c = s.charAt(i);
            if (isRestricted(c)) {
                out = c;
                break;
            }
        }
        return out;
    }

    private static boolean isRestricted(char c) {
        boolean out = false;
        for (char restricted : restrictedChars) {
            if (c == restricted) {
                out = true;
                break;
            }
        }
        return out;
    }

    private static final char[] restrictedChars = {'&', '>', '<'};
}
