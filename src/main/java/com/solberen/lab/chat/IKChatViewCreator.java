package com.solberen.lab.chat;

import android.view.View;

/**
 * Supplies the chat bar's views; the bar hands it its click listener.
 */
public interface IKChatViewCreator {
    void setViewOnClickListener(View.OnClickListener clickListener);
}
