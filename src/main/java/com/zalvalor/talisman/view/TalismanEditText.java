/*
 * An edit field that passes each key event it receives before the input method to an optional
 * listener, without consuming the event.
 */
package com.zalvalor.talisman.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class TalismanEditText extends AppCompatEditText {


    /**
     * Null means no listener, and events then pass through untouched.
     */
    private OnKeyPreImeListener onKeyPreImeListener;

    public TalismanEditText(Context context) {
        super(context);
    }

    public TalismanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TalismanEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Always returns false, so the event still reaches the input method and normal handling,
     * whether or not a listener is set.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (onKeyPreImeListener != null) {
            onKeyPreImeListener.onKeyPreIme(keyCode, event);
        }
        return false;
    }

    public void setOnKeyPreImeListener(OnKeyPreImeListener listener) {
        this.onKeyPreImeListener = listener;
    }

    public interface OnKeyPreImeListener {
        void onKeyPreIme(int keyCode, KeyEvent event);
    }
}
