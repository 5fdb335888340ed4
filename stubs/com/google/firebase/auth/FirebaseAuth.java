// Stand-in for Firebase Authentication (com.google.firebase.auth), not served: there is no Firebase
// project to sign in to, so nobody is signed in and every sign-in fails.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /**
     * Returns null: no user is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /**
     * Returns a task that has failed, for no sign-in service is reachable.
     */
    public Task<AuthResult> signInWithCustomToken(String token) {
        // The token is never read; Firebase would exchange it with its backend.
        return Tasks.forException(new Exception("Firebase sign-in is not available"));
    }
}
