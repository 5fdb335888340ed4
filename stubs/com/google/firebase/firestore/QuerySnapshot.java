// Stand-in for a Cloud Firestore query result (com.google.firebase.firestore), not served: the
// stand-in FirebaseFirestore never reads, so none is ever made.
package com.google.firebase.firestore;

import java.util.List;

public abstract class QuerySnapshot {

    public abstract List<DocumentSnapshot> getDocuments();
}
