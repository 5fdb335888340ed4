package com.velbevik.view.fragment.chat.model;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.WriteBatch;
import com.velbevik.view.fragment.chat.ui.room.ThreadSummary;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ChatThread {

    /**
     * Model class
     * <p>
     * Represents a chat thread (containing a wall chat, or a chat between two users)
     */

    public String lastCreatedMessage = "";
    public Date lastUpdated;
    public String voyageID = "";
    public String displayName = "";
    public boolean wall;
    public Map<String, Map<String, Object>> users;

    public ChatThread() {
        // Default constructor required for deserialization of Firestore documents
    }

    public ChatThread(String lastCreatedMessage, Date lastUpdated, String voyageID, String displayName, boolean wall, Map<String, Map<String, Object>> users) {
        this.lastCreatedMessage = lastCreatedMessage;
        this.lastUpdated = lastUpdated;
        this.voyageID = voyageID;
        this.displayName = displayName;
        this.wall = wall;
        this.users = users;
    }

    /**
     * Create a new chat thread in the database and register it in the profiles of both users.
     *
     * @param uid1, uid2: Both user ids of the thread
     */
    public static void createChatThread(final ChatThread thread, final String uid1, final String uid2, final FirebaseFirestore db, final OnCompleteListener<DocumentReference> onCompleteListener) {
        // The thread document is created first because its generated ID is the key written into
        // both user profiles.
        db.collection("apps/kurdistan/threads").add(thread).addOnCompleteListener(new OnCompleteListener<DocumentReference>() {
            @Override
            public void onComplete(Task<DocumentReference> threadTask) {
                // If the thread cannot be created, neither profile is touched and the listener is
                // not called.
                if (threadTask.isSuccessful()) {
                    String threadID = threadTask.getResult().getId();
                    WriteBatch batch = db.batch();

                    // The dotted string is a field path, so only the nested entry threads ->
                    // voyageID -> threadID is set, to 1, and the rest of the profile is left as
                    // is. Both updates commit together or not at all, and an update fails if that
                    // user document does not exist.
                    batch.update(db.collection("apps/kurdistan/users").document(uid1), String.format("threads.%s.%s", thread.voyageID, threadID), 1); // Add thread entry to user profile
                    batch.update(db.collection("apps/kurdistan/users").document(uid2), String.format("threads.%s.%s", thread.voyageID, threadID), 1); // Same with other user

                    // The listener receives the thread creation task rather than the batch task.
                    // It fires once the batch finishes, whether or not the commit succeeded.
                    Task<Void> batchTask = batch.commit();
                    if (onCompleteListener != null) {
                        batchTask.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                onCompleteListener.onComplete(threadTask);
                            }
                        });
                    }
                }
            }
        });
    }

    /*
     * Update the "lastCreatedMessage" and "lastUpdated" fields of a thread
     */
    public static void updateLastCreatedMessage(String newMessage, String uid, String threadID, FirebaseFirestore db) {
        // The sender's own lastReadMessage is moved to the new message ID in the same write, so
        // their own message does not show as unread to them. Because the user key is a field path,
        // only that user's entry inside "users" changes.
        Map<String, Object> newDetail = new HashMap<>();
        newDetail.put("lastCreatedMessage", newMessage);
        newDetail.put("lastUpdated", new Date());
        newDetail.put(String.format("users.%s.lastReadMessage", uid), newMessage);

        db.document(String.format("apps/kurdistan/threads/%s", threadID)).update(newDetail);
    }

    /**
     * Update the last read message for a particular user in a thread
     *
     * @param threadID DB thread ID
     * @param uid      user id
     * @param detail   The entry of a conversation
     * @param db       Firestore instance
     */
    public static void updateReadStatus(String threadID, String uid, ThreadSummary detail, FirebaseFirestore db) {
        updateLastReadCreatedMessage(detail.lastMessageId, uid, threadID, FirebaseFirestore.getInstance());
    }

    /*
     * Update the last read message for a particular user in a thread
     */
    public static void updateLastReadCreatedMessage(String newMessage, String uid, String threadID, FirebaseFirestore db) {
        // Same as updateLastCreatedMessage but leaves lastCreatedMessage alone; lastUpdated still
        // moves to now.
        Map<String, Object> newDetail = new HashMap<>();
        newDetail.put("lastUpdated", new Date());
        newDetail.put(String.format("users.%s.lastReadMessage", uid), newMessage);

        db.document(String.format("apps/kurdistan/threads/%s", threadID)).update(newDetail);
    }

    /* Getters and setters */

    public String getLastCreatedMessage() {
        return lastCreatedMessage;
    }

    public void setLastCreatedMessage(String lastCreatedMessage) {
        this.lastCreatedMessage = lastCreatedMessage;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getVoyageID() {
        return voyageID;
    }

    public void setVoyageID(String voyageID) {
        this.voyageID = voyageID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isWall() {
        return wall;
    }

    public void setWall(boolean wall) {
        this.wall = wall;
    }

    public Map<String, Map<String, Object>> getUsers() {
        return users;
    }

    public void setUsers(Map<String, Map<String, Object>> users) {
        this.users = users;
    }
}
