/* Stand-in for Cloud Functions for Firebase's error: a callable's refusal, its message for the user. */
package com.google.firebase.functions;

public class FirebaseFunctionsException extends Exception {

    public FirebaseFunctionsException(String message) {
        super(message);
    }
}
