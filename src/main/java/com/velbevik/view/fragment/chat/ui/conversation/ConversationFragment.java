/*
 * Drives one chat thread screen from Firestore. `onCreate` fixes the thread id and the signed-in
 * user. `onCreateView` builds the list, its adapter and the send button. `onStart` registers live
 * listeners on the room document and on the messages, ordered by creation time, and loads the
 * users once. `onStop` removes every registration. The fields are package-visible state shared
 * with `MessageAdapter` and the listener classes, which read the user id, names and last-read id.
 * After a snapshot, the newest message is marked read once the room is known.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.Kurdistan_tourism.guide.R;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.model.ChatMessage;
import com.velbevik.view.fragment.chat.model.ChatThread;
import com.velbevik.view.fragment.chat.ui.room.ChatRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One chat thread: the room document (title, read state), its messages in creation order, the
 * names of the users, and an input to send a message.
 */
public class ConversationFragment extends Fragment {

    static final String ARG_THREAD_ID = "thread_id";

    String currentUserId;
    String threadId;
    ChatRoom activeRoom;
    String lastReadMessage;
    /**
     * Maps user id to display name. The adapter looks names up here by `creatorID`.
     */
    final Map<String, String> userNames = new HashMap<>();

    TextView titleView;
    EditText messageInput;
    ListView messageList;
    MessageAdapter messageAdapter;

    /**
     * Package-visible, unlike the other two, and removed in `onStop` with them.
     */
    ListenerRegistration otherUserRegistration;
    private ListenerRegistration roomRegistration;
    private ListenerRegistration messagesRegistration;

    public static ConversationFragment newInstance(String threadId) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putString(ARG_THREAD_ID, threadId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the thread id is null, and `onStart` then loads nothing.
        threadId = getArguments() != null ? getArguments().getString(ARG_THREAD_ID) : null;
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // When no one is signed in, the id stays null: no message counts as mine and nothing is
        // ever marked read.
        currentUserId = user != null ? user.getUid() : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chat_conversation_fragment, container, false);
        titleView = view.findViewById(R.id.chatTitleTV);
        messageInput = view.findViewById(R.id.chatMessageET);
        messageList = view.findViewById(R.id.chatMessagesLV);
        // The adapter gets the fragment itself so that it can read the current user, names and
        // last-read id on each row.
        messageAdapter = new MessageAdapter(this);
        messageList.setAdapter(messageAdapter);
        view.findViewById(R.id.chatSendBtn).setOnClickListener(new SendMessageListener(this));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // With no thread there is nothing to listen to, so no registration is made and `onStop`
        // has nothing to remove.
        if (StringUtils.isEmpty(threadId)) {
            return;
        }

        final FirebaseFirestore db = FirebaseFirestore.getInstance();
        roomRegistration = db.document(String.format("apps/kurdistan/threads/%s", threadId)).addSnapshotListener(new ChatRoomListener(this, db));
        // Ascending `createdAt` order makes the last row the newest. `getLastMessageId` relies on
        // that.
        messagesRegistration = db.collection(String.format("apps/kurdistan/threads/%s/messages", threadId)).orderBy("createdAt")
                .addSnapshotListener(new EventListener<QuerySnapshot>() {
                    @Override
                    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
                        if (error != null) {
                            AppUtils.logException(error, false);
                            return;
                        }
                        // Answers arriving after the screen closed are ignored, so a gone view is
                        // never touched.
                        if (value == null || isClosing()) {
                            return;
                        }

                        // `ids` and `messages` are filled in step: index i of each describes the
                        // same document.
                        List<String> ids = new ArrayList<>();
                        List<ChatMessage> messages = new ArrayList<>();
                        for (DocumentSnapshot snapshot : value.getDocuments()) {
                            ids.add(snapshot.getId());
                            messages.add(snapshot.toObject(ChatMessage.class));
                        }
                        messageAdapter.setMessages(ids, messages);
                        // Each new snapshot may bring a newer last message, so the read mark is
                        // tried again.
                        markLastMessageRead();
                    }
                });
        // A one-off read rather than a live listener, so it leaves no registration for `onStop` to
        // remove.
        db.collection("apps/kurdistan/users").get().addOnCompleteListener(new ThreadUsersListener(this));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Listeners live only between `onStart` and `onStop`, so no updates arrive while the
        // screen is stopped. `onStart` registers them again.
        removeRegistration(roomRegistration);
        removeRegistration(messagesRegistration);
        removeRegistration(otherUserRegistration);
        // Clearing the fields shows that nothing is registered until the next `onStart`.
        roomRegistration = null;
        messagesRegistration = null;
        otherUserRegistration = null;
    }

    private static void removeRegistration(ListenerRegistration registration) {
        if (registration != null) {
            registration.remove();
        }
    }

    /**
     * True when the screen is gone or going, so that late Firestore answers are dropped.
     */
    boolean isClosing() {
        // Any one of these conditions means the view may be unusable, so callbacks check this
        // before touching it.
        return getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || getView() == null;
    }

    /**
     * True (and logged) when a snapshot came with an error, or without a document, or after the
     * screen closed.
     */
    boolean hasSnapshotError(FirebaseFirestoreException error, DocumentSnapshot snapshot) {
        if (error != null) {
            AppUtils.logException(error, false);
            return true;
        }
        return snapshot == null || isClosing();
    }

    /**
     * The room's read state changed: rows are redrawn so that the unread marker moves.
     */
    void onLastReadMessageLoaded() {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The room is loaded: the messages shown so far are now read by the current user.
     */
    void onActiveRoomLoaded() {
        markLastMessageRead();
    }

    private void markLastMessageRead() {
        // The mark needs a loaded room, a built adapter and a signed-in user. Whichever of the
        // room or the messages arrives last triggers it.
        if (activeRoom == null || messageAdapter == null || StringUtils.isEmpty(currentUserId)) {
            return;
        }
        String lastId = messageAdapter.getLastMessageId();
        // The write is skipped when nothing is newer than what is already read. For example, if
        // the newest id and `lastReadMessage` are both the same message, nothing is written.
        if (lastId != null && !lastId.equals(lastReadMessage)) {
            ChatThread.updateLastReadCreatedMessage(lastId, currentUserId, threadId, FirebaseFirestore.getInstance());
        }
    }
}
