// Stand-in for Firebase Authentication's sign-in result (com.google.firebase.auth), not served;
// the stand-in FirebaseAuth's sign-in always fails, so none is ever made.
package com.google.firebase.auth;

public interface AuthResult {
}
