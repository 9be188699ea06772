/*
 * Picks the next screen from the tutorial check, starts it and closes itself without ever setting
 * a layout.
 */
package it.zalvora.pikablink.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import it.zalvora.pikablink.utils.H;

/**
 * The launcher: opens the tutorial until it has been completed, the home screen afterwards.
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Class<?> next = H.wasTutorialCompleted(this) ? HomeActivity.class : WizardActivity.class;
		startActivity(new Intent(this, next));
		// Finishing here keeps the launcher off the back stack, so back from the next screen does
		// not return to it.
		finish();
	}
}
