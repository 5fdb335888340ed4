/*
 * Pairs a stored chat thread with its document id and a notification setting. The thread's fields
 * are copied into the superclass.
 */
package com.velbevik.view.fragment.chat.ui.room;

import com.velbevik.view.fragment.chat.model.ChatThread;

/**
 * A chat thread as shown in the conversation screen: the stored thread plus its document id.
 */
public class ChatRoom extends ChatThread {

    public final String id;
    /**
     * When set, chat notifications of this room put the sender's name in front of the text.
     */
    public final boolean needDisplayNameInMessage;

    public ChatRoom(String id, boolean needDisplayNameInMessage, ChatThread thread) {
        // `thread` must not be null, because its fields are read directly here.
        super(thread.lastCreatedMessage, thread.lastUpdated, thread.voyageID, thread.displayName, thread.wall, thread.users);
        this.id = id;
        this.needDisplayNameInMessage = needDisplayNameInMessage;
    }
}
