/*
 * Fills the fragment's uid-to-userName map from a query over user documents, then refreshes the
 * message list adapter so rows can show the names. It does nothing if the fragment is closing, the
 * query failed, or messageList is not set yet.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.tools.StringUtils;

final class ThreadUsersListener implements OnCompleteListener<QuerySnapshot> {
	final ConversationFragment fragment;

	ThreadUsersListener(ConversationFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onComplete(Task<QuerySnapshot> task) {
		if (fragment.isClosing() || !task.isSuccessful() || fragment.messageList == null) {
			return;
		}

		for (DocumentSnapshot user : task.getResult().getDocuments()) {
			// Names are trimmed. If two documents share a uid, the later one in the results
			// overwrites the earlier one.
			fragment.userNames.put(StringUtils.asString(user.get("uid")), StringUtils.asString(user.get("userName")).trim());
		}

		((android.widget.BaseAdapter) fragment.messageList.getAdapter()).notifyDataSetChanged();
	}
}
