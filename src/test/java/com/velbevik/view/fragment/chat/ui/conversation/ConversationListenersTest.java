/*
 * Drives ConversationFragment's three listeners directly against a fragment attached to a
 * Robolectric activity, passing hand-made Firestore snapshots instead of reading the database.
 * ThreadUsersListener fills the fragment's userNames from a user query, ChatRoomListener sets the
 * title and lastReadMessage from a room document, and SendMessageListener empties messageInput on
 * a click. Each test reads the effect back from the fragment's fields, so the fragment is the only
 * state the listeners share.
 */
package com.velbevik.view.fragment.chat.ui.conversation;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.velbevik.view.fragment.chat.model.ChatThread;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationListenersTest {

    /**
     * JUnit runs showConversation before each test, so every test gets its own freshly attached
     * fragment.
     */
    private ConversationFragment fragment;

    /** A stored document with the given fields. */
    private static DocumentSnapshot doc(final String id, final Map<String, Object> fields, final Object object) {
        // Only getId, get and toObject answer from the arguments; every other DocumentSnapshot
        // method keeps its inherited behaviour.
        return new DocumentSnapshot() {
            @Override
            public String getId() {
                return id;
            }

            @Override
            public Object get(String field) {
                return fields.get(field);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T toObject(Class<T> valueType) {
                // The cast is unchecked: toObject hands back the given object whatever class is
                // asked for, so a mismatch only fails where the caller uses the result.
                return (T) object;
            }
        };
    }

    @Before
    public void showConversation() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        // The fragment needs a container with an id to be added into; android.R.id.custom serves
        // as that id.
        root.setId(android.R.id.custom);
        activity.setContentView(root);
        fragment = ConversationFragment.newInstance("v7");
        // commitNow runs the transaction at once, so the fragment's views, such as titleView and
        // messageInput, exist before any test touches them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        // Assigned after the commit so that it overrides anything the fragment set while starting;
        // "me" is also the key under which the wall room below stores the user's read state.
        fragment.currentUserId = "me";
    }

    /**
     * The loaded users become uid -> trimmed user name.
     */
    @Test
    public void userNamesAreMappedByUid() {
        Map<String, Object> anna = new HashMap<>();
        anna.put("uid", "u1");
        // The padded value checks trimming: "  Anna " must come out as "Anna".
        anna.put("userName", "  Anna ");
        final List<DocumentSnapshot> users = Arrays.asList(doc("u1", anna, null));
        QuerySnapshot snapshot = new QuerySnapshot() {
            @Override
            public List<DocumentSnapshot> getDocuments() {
                return users;
            }
        };

        // Tasks.forResult gives a task that has already succeeded, so onComplete reads the
        // snapshot synchronously inside the test.
        new ThreadUsersListener(fragment).onComplete(Tasks.forResult(snapshot));

        assertEquals("Anna", fragment.userNames.get("u1"));
    }

    /**
     * A wall room is titled with its display name, and the user's last read message is taken
     * from the room's users.
     */
    @Test
    public void wallRoomShowsItsNameAndReadState() {
        Map<String, Map<String, Object>> users = new HashMap<>();
        Map<String, Object> me = new HashMap<>();
        me.put("lastReadMessage", "m3");
        users.put("me", me);
        // The room's users map has an entry under the current user's id "me", and lastReadMessage
        // "m3" is expected to be copied from it.
        ChatThread wall = new ChatThread("m4", null, "v7", "Travellers of Erbil", true, users);

        // The document's own field map is empty, so the title and the read state can only come
        // from the ChatThread that toObject returns; the null second argument means no error.
        new ChatRoomListener(fragment, FirebaseFirestore.getInstance()).onEvent(doc("v7", new HashMap<String, Object>(), wall), null);

        assertEquals("Travellers of Erbil", fragment.titleView.getText().toString());
        assertEquals("m3", fragment.lastReadMessage);
    }

    /**
     * Sending clears the input at once, without waiting for the database.
     */
    @Test
    public void sendingClearsTheInput() {
        fragment.messageInput.setText("Hello");

        // A null view is passed, so the listener must not depend on the clicked view.
        new SendMessageListener(fragment).onClick(null);

        // The input is already empty right after onClick returns, with nothing run in between.
        assertEquals("", fragment.messageInput.getText().toString());
    }
}
