// Stand-in for a Cloud Firestore document (com.google.firebase.firestore), not served: see
// FirebaseFirestore; updates stay pending, a read fails as offline and a listener never fires.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {

    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    /**
     * The last segment of the document's path.
     */
    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public Task<Void> update(Map<String, Object> data) {
        // The data is dropped; Firestore would apply it to its local cache.
        return new TaskCompletionSource<Void>().getTask();
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forException(new FirebaseFirestoreException("Failed to get document " + path + " because the client is offline."));
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return new ListenerRegistration() {
            @Override
            public void remove() {
            }
        };
    }
}
