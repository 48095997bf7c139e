/*
 * Stand-in for the sign-in service, Firebase Authentication (not served). The device starts signed
 * in as one user; signOut signs it out.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
	private static FirebaseAuth instance;
	private String currentUserId = "device-user";

	public static synchronized FirebaseAuth getInstance() {
		if (instance == null)
			instance = new FirebaseAuth();
		return instance;
	}

	/** The signed-in user's id, or null when nobody is signed in. */
	public synchronized String getCurrentUserId() {
		return currentUserId;
	}

	public synchronized void signOut() {
		currentUserId = null;
	}
}
