// Stand-in for a Cloud Firestore write batch (com.google.firebase.firestore), not served: see
// FirebaseFirestore; a committed batch is never written, so its task stays pending.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class WriteBatch {

    WriteBatch() {
    }

    public WriteBatch update(DocumentReference document, String field, Object value) {
        // Records nothing, so a commit has nothing to write.
        return this;
    }

    public Task<Void> commit() {
        return new TaskCompletionSource<Void>().getTask();
    }
}
