// Stand-in for a Cloud Firestore document snapshot (com.google.firebase.firestore), not served:
// the stand-in FirebaseFirestore never reads a document, so none is ever made.
package com.google.firebase.firestore;

public abstract class DocumentSnapshot {

    public abstract String getId();

    public abstract Object get(String field);

    public abstract <T> T toObject(Class<T> valueType);
}
