/*
 * Inflates the privacy layout and wires its back button to close the screen.
 */
package it.zalvora.pikablink.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import it.zalvora.pikablink.R;

/**
 * Shows the privacy policy and the terms of use.
 */
public class PrivacyActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish() pops this screen, so the user lands on the activity that opened it, as
				// with the system back key.
				finish();
			}
		});
	}
}
