/*
 * Saves the typed text as a new message document in the current thread's messages collection. Once
 * the add succeeds and the fragment is not closing, the new message id is recorded as the thread's
 * last created message and as the sender's last read message. The sender's profile is then loaded
 * for a user name, and a chat notification goes to every other active user of the active room.
 * Scrolling the list and clearing the input run right away, before any of these callbacks.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import android.view.View;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.sync.NotificationSender;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.fragment.chat.model.ChatMessage;
import com.velbevik.view.fragment.chat.model.ChatThread;
import com.velbevik.view.fragment.chat.model.UserProfile;
import com.velbevik.view.fragment.chat.ui.room.ChatRoom;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

final class SendMessageListener implements View.OnClickListener {
	final ConversationFragment fragment;

	SendMessageListener(ConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View view) {
		// Send the message to the database!
		final FirebaseFirestore db = FirebaseFirestore.getInstance();
		final ChatMessage message = new ChatMessage();
		// The text is taken as-is, so an empty input still creates a message.
		message.text = fragment.messageInput.getText().toString();
		message.type = 0;
		message.creatorID = fragment.currentUserId;
		message.delivered = false;
		message.createdAt = new Date();

		// The path is built from fragment.threadId, so it must be set before a click.
		db.collection(String.format("apps/kurdistan/threads/%s/messages", fragment.threadId))
				.add(message) // Save the message in the database
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						AppUtils.logException(e, false);
					}
				})
				.addOnCompleteListener(fragment.getActivity(), new OnCompleteListener<DocumentReference>() {
					@Override
					public void onComplete(Task<DocumentReference> messageTask) {
						if (fragment.isClosing() || !messageTask.isSuccessful()) {
							return;
						}

						// Update the last created message & date in the current thread
						ChatThread.updateLastCreatedMessage(messageTask.getResult().getId(), fragment.currentUserId, fragment.threadId, db);

						// Send notification
						db.document(String.format("apps/kurdistan/users/%s", fragment.currentUserId)).get()
								.addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
									@Override
									public void onComplete(Task<DocumentSnapshot> task) {
										// Checked again because this callback runs only after a
										// second read. With no active room there is no user list
										// to notify.
										if (fragment.isClosing() || fragment.activeRoom == null) {
											return;
										}

										if (task.isSuccessful()) {
											String senderName = task.getResult().toObject(UserProfile.class).userName;

											// Active users of the thread other than the sender
											ChatRoom room = fragment.activeRoom;
											ArrayList<String> recipients = new ArrayList<>();
											Map<String, Map<String, Object>> users = room.users;
											if (users != null) {
												for (Map.Entry<String, Map<String, Object>> entry : users.entrySet()) {
													String key = entry.getKey();
													// Uses the same rule as ChatRoomListener: any key
													// other than the sender's, compared ignoring case,
													// whose "active" value reads as true.
													if (!key.equalsIgnoreCase(fragment.currentUserId)
															&& Boolean.valueOf(StringUtils.asString(entry.getValue().get("active")).toString())) {
														recipients.add(key);
													}
												}
											}

											// The notification carries the message text, not the
											// id, along with the room's voyage id and its
											// needDisplayNameInMessage flag.
											NotificationSender.sendChatNotification(senderName, message.text, room.voyageID, recipients, fragment.activeRoom.needDisplayNameInMessage);
										}
									}
								});
					}
				});

		// This runs right after the add is started, so the selection uses the adapter's count at
		// click time. For example, with 5 messages it selects index 4, and with none it selects
		// -1.
		fragment.messageList.setSelection(fragment.messageAdapter.getMessageCount() - 1);
		fragment.messageInput.setText("");
	}
}
