package com.ralneria.feature.authentication.firebase.service;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The user's session with the sign-in service.
 */
public class AuthenticationService {

	/** Signs out and says whether nobody is signed in now. */
	public boolean logout() {
		FirebaseAuth auth = FirebaseAuth.getInstance();
		auth.signOut();
		return auth.getCurrentUserId() == null;
	}
}
