// Stand-in for a Cloud Firestore collection (com.google.firebase.firestore), not served: see
// FirebaseFirestore; an added document is never written, so its task stays pending.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class CollectionReference extends Query {

    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(path + "/" + documentPath);
    }

    public Task<DocumentReference> add(Object data) {
        // The data is dropped; Firestore would write it and name the new document.
        return new TaskCompletionSource<DocumentReference>().getTask();
    }
}
