/*
 * Holds the message ids and messages of the latest snapshot as two parallel lists and builds one
 * row per message. Each row compares its writer with the neighbours on either side to pick a
 * bubble shape. It also reads the fragment's user id, name map and last-read id, so a
 * `notifyDataSetChanged` after any of these changes restyles every row.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.model.ChatMessage;
import com.velbevik.view.fragment.chat.ui.BubbleDrawables;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a conversation. Consecutive messages of one writer form a run of bubbles; the writer's
 * name is shown above the first bubble of a run written by someone else, and messages after the
 * user's last read message are shown in bold.
 */
final class MessageAdapter extends BaseAdapter {

    private final ConversationFragment fragment;
    /**
     * Kept the same length as `messages`, so a position maps to its document id.
     */
    private final List<String> ids = new ArrayList<>();
    private final List<ChatMessage> messages = new ArrayList<>();

    MessageAdapter(ConversationFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Replaces the whole content with each snapshot instead of merging changes.
     */
    void setMessages(List<String> messageIds, List<ChatMessage> newMessages) {
        ids.clear();
        ids.addAll(messageIds);
        messages.clear();
        messages.addAll(newMessages);
        notifyDataSetChanged();
    }

    int getMessageCount() {
        return messages.size();
    }

    /**
     * Given the ascending query order, this is the newest message, or null for an empty thread.
     */
    String getLastMessageId() {
        return ids.isEmpty() ? null : ids.get(ids.size() - 1);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so ids are not stable across snapshots.
        return position;
    }

    private String creatorAt(int position) {
        // A neighbour outside the list, or a null message, counts as no writer. The first and last
        // rows therefore always start or end a run.
        if (position < 0 || position >= messages.size() || messages.get(position) == null) {
            return null;
        }
        return messages.get(position).creatorID;
    }

    private int lastReadIndex() {
        // -1 when the last-read id is unknown or not in the list, so every message from others
        // shows as unread.
        return fragment.lastReadMessage == null ? -1 : ids.indexOf(fragment.lastReadMessage);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, so background, name visibility, typeface and gravity are all
        // set on every call to clear the previous row's state.
        View view = convertView != null ? convertView : LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_message_item, parent, false);
        TextView nameTV = view.findViewById(R.id.chatSenderTV);
        TextView textTV = view.findViewById(R.id.chatTextTV);
        // The row's root view must be a `LinearLayout` for the gravity below to apply.
        LinearLayout row = (LinearLayout) view;

        ChatMessage message = messages.get(position);
        String creator = message != null ? message.creatorID : null;
        boolean mine = creator != null && creator.equalsIgnoreCase(fragment.currentUserId);
        // For writers A, A, B: row 0 is first but not last, row 1 is last, and row 2 is both first
        // and last. Comparison ignores case, and a null writer counts as "".
        boolean first = !StringUtils.nullToEmpty(creator).equalsIgnoreCase(StringUtils.nullToEmpty(creatorAt(position - 1)));
        boolean last = !StringUtils.nullToEmpty(creator).equalsIgnoreCase(StringUtils.nullToEmpty(creatorAt(position + 1)));

        // A run of a single message uses the top bubble.
        if (first && last) {
            textTV.setBackground(BubbleDrawables.getTopBubble(parent.getContext(), mine));
        } else if (first) {
            textTV.setBackground(BubbleDrawables.getBubble(parent.getContext(), mine));
        } else if (last) {
            textTV.setBackground(BubbleDrawables.getBottomBubble(parent.getContext(), mine));
        } else {
            textTV.setBackground(BubbleDrawables.getMiddleBubble(parent.getContext(), mine));
        }

        String name = fragment.userNames.get(creator);
        // A name shows only for others' messages, on the first bubble of a run, and only once that
        // user's name is known.
        if (!mine && first && !StringUtils.isEmpty(name)) {
            nameTV.setText(name);
            nameTV.setVisibility(View.VISIBLE);
        } else {
            nameTV.setVisibility(View.GONE);
        }

        textTV.setText(message != null ? StringUtils.nullToEmpty(message.text) : "");
        // For example, with last-read index 3, others' messages at positions 4 and later are bold.
        // The user's own messages are never bold.
        textTV.setTypeface(null, position > lastReadIndex() && !mine ? Typeface.BOLD : Typeface.NORMAL);
        row.setGravity(mine ? Gravity.END : Gravity.START);
        return view;
    }
}
