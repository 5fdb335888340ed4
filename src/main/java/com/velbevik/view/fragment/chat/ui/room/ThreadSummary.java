package com.velbevik.view.fragment.chat.ui.room;

/**
 * The entry of a conversation in the list of threads.
 */
public class ThreadSummary {

    /**
     * DB id of the last message of the thread
     */
    public String lastMessageId;
}
