package com.solberen.lab.chat;

import android.app.Dialog;
import android.content.Context;

/**
 * The dialog window the chat bar lives in.
 */
public class KChatDialog extends Dialog {
    public KChatDialog(Context context) {
        super(context);
    }
}
