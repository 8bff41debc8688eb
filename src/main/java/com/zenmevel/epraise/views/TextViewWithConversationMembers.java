/*
 * A TextView holding a public, initially empty list of ConversationMember objects for other code
 * to fill and read; it can only be created by XML inflation.
 */
package com.zenmevel.epraise.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zenmevel.epraise.model.ConversationMember;

import java.util.ArrayList;

public class TextViewWithConversationMembers extends TextView {

    public ArrayList<ConversationMember> conversationMembers = new ArrayList<>();

    public TextViewWithConversationMembers(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
