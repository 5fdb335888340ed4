// Stand-in for a Cloud Firestore query (com.google.firebase.firestore), not served: see
// FirebaseFirestore; a read fails as offline and a snapshot listener is never called.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class Query {
    final String path;

    Query(String path) {
        this.path = path;
    }

    public Query orderBy(String field) {
        // Ignores the field and returns itself; Firestore returns a new, ordered query.
        return this;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forException(new FirebaseFirestoreException("Failed to get documents of " + path + " because the client is offline."));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return new ListenerRegistration() {
            @Override
            public void remove() {
            }
        };
    }
}
