package com.velbevik.view.fragment.channel.category;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.view.fragment.chat.ui.conversation.ConversationFragment;

/**
 * Full-screen chat of one channel category ("mtrip://chanel_category/ID" in the trip menu): the
 * conversation whose thread id is the category id, in the same frame as ConversationDialog.
 */
public class ChannelCategoryDialog extends DialogFragment {

    public static void show(FragmentManager fm, int channelCategoryId) {
        ChannelCategoryDialog dialog = new ChannelCategoryDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putInt("KY_CHANNEL_CATEGORY", channelCategoryId);
        dialog.setArguments(args);
        dialog.show(fm, ChannelCategoryDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_conversation_dialog, container, false);
        view.findViewById(R.id.chatCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        });
        if (getChildFragmentManager().findFragmentById(R.id.chatFragmentContainer) == null) {
            String threadId = String.valueOf(getArguments().getInt("KY_CHANNEL_CATEGORY"));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chatFragmentContainer, ConversationFragment.newInstance(threadId))
                    .commit();
        }
        return view;
    }
}
