// Stand-in for Cloud Firestore's error (com.google.firebase.firestore), not served.
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {

    /**
     * Message only, with no error Code, unlike Firestore's exception.
     */
    public FirebaseFirestoreException(String message) {
        super(message);
    }
}
