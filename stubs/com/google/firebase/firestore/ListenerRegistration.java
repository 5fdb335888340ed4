// Stand-in for Cloud Firestore's listener handle (com.google.firebase.firestore), not served.
package com.google.firebase.firestore;

public interface ListenerRegistration {

    void remove();
}
