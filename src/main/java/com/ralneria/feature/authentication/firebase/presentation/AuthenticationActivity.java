/*
 * Shows one full-screen button that opens the main game screen and closes this one.
 */
package com.ralneria.feature.authentication.firebase.presentation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.ralneria.android.learnenglish.R;
import com.ralneria.android.learnenglish.activity.main.MainActivity;

/**
 * The screen a log out leads to: one button back into the game.
 */
public class AuthenticationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button enter = new Button(this);
		enter.setText(R.string.authentication_enter);
		enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(AuthenticationActivity.this, MainActivity.class));
				// Finishing removes this screen from the back stack, so Back from the game does
				// not return here.
				finish();
			}
		});
		// The button is the whole content view, with no layout file.
		setContentView(enter);
	}
}
