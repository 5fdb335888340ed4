/*
 * Reacts to each snapshot of one thread document by rebuilding the fragment's active room, reading
 * the current user's last read message id from the thread's users map, and setting the title. A
 * wall thread's title is its stored display name. Any other thread replaces the previous listener
 * on the other party's user document with a new one that writes that user's userName into the
 * title. onLastReadMessageLoaded runs before the title work, and onActiveRoomLoaded runs last.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.model.ChatThread;
import com.velbevik.view.fragment.chat.ui.room.ChatRoom;

import java.util.Map;

final class ChatRoomListener implements EventListener {
	final ConversationFragment fragment;
	final FirebaseFirestore db;

	ChatRoomListener(ConversationFragment fragment, FirebaseFirestore db) {
		this.fragment = fragment;
		this.db = db;
	}

	@Override
	public void onEvent(Object value, FirebaseFirestoreException error) {
		DocumentSnapshot room = (DocumentSnapshot) value;

		// Stops when the fragment's hasSnapshotError check reports a problem, so activeRoom keeps
		// its previous value.
		if (fragment.hasSnapshotError(error, room)) {
			return;
		}

		fragment.activeRoom = new ChatRoom(room.getId(), false, room.toObject(ChatThread.class));

		// Check last read message (used for marking recent message(s) as so)
		ChatRoom currentRoom = fragment.activeRoom;
		String currentUserID = fragment.currentUserId;
		Map<String, Map<String, Object>> users = currentRoom.users;
		Map<String, Object> currentUserProperties = null;
		if (users != null) {
			currentUserProperties = users.get(currentUserID);
		}

		// Becomes null when the thread has no users map or no entry for the current user.
		fragment.lastReadMessage = currentUserProperties != null ? StringUtils.asString(currentUserProperties.get("lastReadMessage")) : null;

		fragment.onLastReadMessageLoaded();
		if (fragment.activeRoom.isWall()) {
			// We are in the wall - set up the title
			fragment.titleView.setText(StringUtils.nullToEmpty(fragment.activeRoom.displayName));
		} else {
			// User to user chat now - find the other user name
			if (fragment.otherUserRegistration != null) {
				// Dropping the earlier registration first means each thread snapshot leaves only
				// one listener on the other user's document, instead of adding one per event.
				fragment.otherUserRegistration.remove();
			}

			// First active user of the thread other than the current one
			String otherParty = null;
			Map<String, Map<String, Object>> roomUsers = fragment.activeRoom.users;
			if (roomUsers != null) {
				for (Map.Entry<String, Map<String, Object>> entry : roomUsers.entrySet()) {
					String key = entry.getKey();
					// A user qualifies only if its key differs from the current id, ignoring case,
					// and its "active" value reads as true. Boolean.valueOf ignores case, so
					// "TRUE" also passes. The loop stops at the first match.
					if (!key.equalsIgnoreCase(fragment.currentUserId)
							&& Boolean.valueOf(StringUtils.asString(entry.getValue().get("active")).toString())) {
						otherParty = key;
						break;
					}
				}
			}

			fragment.otherUserRegistration = db.document(String.format("apps/kurdistan/users/%s", otherParty)).addSnapshotListener(new EventListener() {
				@Override
				public void onEvent(Object value, FirebaseFirestoreException error) {
					DocumentSnapshot otherSnapshot = (DocumentSnapshot) value;

					if (fragment.hasSnapshotError(error, otherSnapshot)) {
						return;
					}

					// Update the title to display the name of the other person
					fragment.titleView.setText(StringUtils.asString(otherSnapshot.get("userName")));
				}
			});
		}

		fragment.onActiveRoomLoaded();
	}
}
