/*
 * Firestore fills these public fields by name through the no-argument constructor.
 */
package com.velbevik.view.fragment.chat.model;

import java.util.Date;

public class ChatMessage {

    /**
     * Model class
     * <p>
     * Represents one message of a thread (inside the 'messages' node of a thread in the Firestore Database)
     */

    public String text;
    /**
     * 0 for a text message
     */
    public int type;
    public String creatorID;
    public boolean delivered;
    /**
     * `ConversationFragment` orders its message query by this field.
     */
    public Date createdAt;

    public ChatMessage() {
        // Default constructor required for deserialization of Firestore documents
    }
}
