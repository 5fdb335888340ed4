/*
 * Hosts a chat in a full-screen dialog. The layout holds a close button and a container for one
 * `ConversationFragment`, built for the thread that `getThreadId` returns. Subclasses change only
 * that id.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.Kurdistan_tourism.guide.R;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.model.VoyageQueries;

/**
 * Full-screen travellers' chat of the main voyage: it shows the voyage's wall thread, whose id is
 * the voyage id (see UserProfile.isTourLeader).
 */
public class ConversationDialog extends DialogFragment {

    public static void show(FragmentManager fm) {
        ConversationDialog dialog = new ConversationDialog();
        dialog.setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.show(fm, ConversationDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_conversation_dialog, container, false);
        view.findViewById(R.id.chatCloseBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses even if the host's state was already saved, so the close button does
                // not throw late in the lifecycle.
                dismissAllowingStateLoss();
            }
        });
        // After a configuration change, the child fragment manager has already restored the
        // conversation. Adding it only when the container is empty avoids a second copy.
        if (getChildFragmentManager().findFragmentById(R.id.chatFragmentContainer) == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.chatFragmentContainer, ConversationFragment.newInstance(getThreadId()))
                    .commit();
        }
        return view;
    }

    /**
     * The thread shown: the voyage's wall, whose id is the voyage id.
     */
    protected String getThreadId() {
        // The id is looked up on every call from the local database, not stored in the arguments.
        return String.valueOf(VoyageQueries.getMainVoyageId(DatabaseManager.getInstance(getContext())));
    }
}
