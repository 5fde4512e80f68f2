/*
 * Inflates the chat bar layout into rootView and hands out its input field and send button by
 * looking them up through view tags; createView must run first, since every getter reads rootView.
 */
package com.solberen.lab.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.solberen.lab.R;
import com.solberen.lab.core.KBEditText;
import com.solberen.lab.core.UnityTool;

/**
 * Default chat view creator
 */
public class KChatViewCreator implements IKChatViewCreator {
    protected View rootView;

    public View createView() {
        Context _context = UnityTool.getActivity();

        LayoutInflater inflater = LayoutInflater.from(_context);
        // With a null parent, the layout's root is not attached anywhere, and its own layout
        // attributes are not applied until a caller adds it to a container.
        rootView = inflater.inflate(R.layout.chatbar, null);

        return rootView;
    }

    public KBEditText getInputText() {
        return (KBEditText) rootView.findViewWithTag("kTagInputText");
    }

    public Button getSendButton() {
        return (Button) rootView.findViewWithTag("kTagSendButton");
    }

    public ViewGroup getContainer() {
        return (ViewGroup) rootView;
    }

    public void setViewOnClickListener(View.OnClickListener clickListener) {

    }
}
