/*
 * Opens the full-screen conversation for a channel category. It reuses `ConversationDialog` and
 * only swaps the thread id for the category id.
 */
package com.velbevik.view.fragment.channel.category;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.chat.ui.conversation.ConversationDialog;

/**
 * Full-screen chat of one channel category ("...://chanel_category/ID" in the trip menu): the
 * conversation whose thread id is the category id, in the same frame as ConversationDialog.
 */
public class ChannelCategoryDialog extends ConversationDialog {

    public static void show(FragmentManager fm, int channelCategoryId) {
        ChannelCategoryDialog dialog = new ChannelCategoryDialog();
        // Set before `show` so the dialog gets the same no-title, full-screen frame as the voyage
        // chat.
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("KY_CHANNEL_CATEGORY", channelCategoryId);
        dialog.setArguments(args);
        dialog.show(fm, ChannelCategoryDialog.class.toString());
    }

    @Override
    protected String getThreadId() {
        // The category id becomes the thread id as text. A missing argument would give "0".
        return String.valueOf(getArguments().getInt("KY_CHANNEL_CATEGORY"));
    }
}
