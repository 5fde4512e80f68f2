package com.solberen.lab.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The chat bar's input field: each back press reaches handler as action 1, before the IME sees it;
 * the bar acts on it only while its keyboard is up.
 */
public class KBEditText extends EditText {
    public IActionHandler handler;

    public KBEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && handler != null) {
            handler.handleAction(1, event, this);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
