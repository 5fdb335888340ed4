// Stand-in for Firebase Authentication's signed-in user (com.google.firebase.auth), not served;
// the stand-in FirebaseAuth never signs one in.
package com.google.firebase.auth;

public abstract class FirebaseUser {

    public abstract String getUid();

    public abstract boolean isAnonymous();
}
