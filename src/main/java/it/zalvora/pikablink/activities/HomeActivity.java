package it.zalvora.pikablink.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meetme.android.horizontallistview.HorizontalListView;
import com.readystatesoftware.viewbadger.BadgeView;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.application.PBApplication;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncGetHomeBlink;
import it.zalvora.pikablink.network.AsyncGetHomepageCarousel;
import it.zalvora.pikablink.network.AsyncLookup;
import it.zalvora.pikablink.network.AsyncNotifications;
import it.zalvora.pikablink.network.AsyncSearchBlinks;
import it.zalvora.pikablink.ui.AnimationLayout;
import it.zalvora.pikablink.ui.SwipeImageCarousel;
import it.zalvora.pikablink.utils.H;
import it.zalvora.pikablink.utils.HomeBlinksAdapter;
import it.zalvora.pikablink.utils.HomeBlinksData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements AnimationLayout.Listener {

	private boolean doubleBackToExitPressedOnce;

	protected AnimationLayout animationLayout;

	/* Instance variables */
	private boolean executeOnce = true;
	private boolean canOpenNotifications = true;
	private EditText searchEdit = null;
	private ImageButton notificationsImageButton = null;
	private SwipeImageCarousel swipeImageCarousel = null;
	private AnimationDrawable carouselSpinner = null;
	private AnimationDrawable categoriesSpinner = null;
	private BadgeView badge = null;
	private boolean disableProgressDialogOnFirstLogin = true;
	private boolean ignoreTheFirstTime = true;

	private boolean newCategoriesDataAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_home);

		final ImageView clearSearchButton = (ImageView) findViewById(R.id.clear_search);
		clearSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchEdit.setText("");
				closeSoftKeyboard();

				// After the search text is cleared, the default home blinks are fetched again.
				new AsyncGetHomeBlink(getApplicationContext()).execute();
			}
		});

		searchEdit = (EditText) findViewById(R.id.blink_edit);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The clear button is made invisible rather than gone when the text is empty. The
				// keyboard is also closed whenever the text becomes empty, including when the
				// clear button empties it.
				if (searchEdit.getText().length() > 0) {
					clearSearchButton.setVisibility(View.VISIBLE);
				} else {
					clearSearchButton.setVisibility(View.INVISIBLE);
					closeSoftKeyboard();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});
		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					//Closes the soft keyboard
					issueBlinkLookup();
					handled = true;

				}
				return handled;
			}
		});

		notificationsImageButton = (ImageButton) findViewById(R.id.notifications_button);
		notificationsImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blocks repeated taps from starting more than one NotificationsActivity. onResume
				// clears the block when the user returns.
				if (canOpenNotifications) {
					canOpenNotifications = false;
					Intent notificationsActivityIntent = new Intent(getApplicationContext(), NotificationsActivity.class);
					startActivity(notificationsActivityIntent);
				}
			}
		});

		/* Create the badge for the new notifications counter */
		badge = new BadgeView(this, notificationsImageButton);
		badge.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);

		animationLayout = (AnimationLayout)findViewById(R.id.animation_layout);
		animationLayout.setListener(this);

		ImageButton openSidebarImageButton = (ImageButton) findViewById(R.id.settings_button);
		openSidebarImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animationLayout.toggleSidebar();
			}
		});

		/* Sidebar buttons listeners */
		Button personalProfileButton = (Button) findViewById(R.id.edit_personal_profile);
		personalProfileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				Intent personalProfile = new Intent(getApplicationContext(), PersonalProfileActivity.class);
				startActivity(personalProfile);
			}
		});

		Button editorsButton  = (Button) findViewById(R.id.edit_editors_button);
		editorsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				new AsyncAllKnownEditors().execute();
			}
		});

		Button friendsButton  = (Button) findViewById(R.id.edit_friends_button);
		friendsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				new AsyncAllFriends().execute();
			}
		});

		Button categoriesButton  = (Button) findViewById(R.id.edit_categories_button);
		categoriesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				new AsyncAllCategories().execute();
			}
		});

		Button tutorialButton  = (Button) findViewById(R.id.tutorial_button);
		tutorialButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				Intent wizardActivity = new Intent(getApplicationContext(), WizardActivity.class);
				startActivity(wizardActivity);
			}
		});

		Button emailButton  = (Button) findViewById(R.id.email_button);
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showProgressDialog();
				//Send the email
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
						"mailto", "support@helpdesk.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.pikablink_support_label));
				emailIntent.putExtra(Intent.EXTRA_TEXT, "");
				startActivity(Intent.createChooser(emailIntent, getString(R.string.pika_send_email)));
			}
		});

		swipeImageCarousel = (SwipeImageCarousel) findViewById(R.id.swipe_image_carousel);

		ImageView carouselSpinnerImageView = (ImageView) findViewById(R.id.carousel_spinner);
		carouselSpinnerImageView.setImageResource(R.drawable.spin_animation);
		carouselSpinner = (AnimationDrawable) carouselSpinnerImageView.getDrawable();
		carouselSpinner.start();

		ImageView categoriesSpinnerImageView = (ImageView) findViewById(R.id.categories_spinner);
		categoriesSpinnerImageView.setImageResource(R.drawable.spin_animation);
		categoriesSpinner = (AnimationDrawable) categoriesSpinnerImageView.getDrawable();
		categoriesSpinner.start();

		checkPlayServices();

		/* Zero the counter when the home activity is on the front */
		H.saveNotificationsCount(this, 0);
	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// 9000 is the request code for the error dialog. On an unrecoverable result the
				// activity finishes. The return value is not used by onCreate.
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				H.d(getString(R.string.device_not_supported_by_gcm));
				finish();
			}
			return false;
		}
		return true;
	}

	private void closeSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
	}

	@Override
	public void onSidebarOpened() {
		// Search input stays disabled for as long as the sidebar is open and is re-enabled in
		// onSidebarClosed.
		searchEdit.setEnabled(false);
	}

	@Override
	public void onSidebarClosed() {
		searchEdit.setEnabled(true);

		/* If categories have been edited, the home blink has to be refreshed */
		if(H.areCategoriesEdited(this) == 1) {
			// The flag is cleared before the refresh is started, so each edit triggers a single
			// refresh.
			H.setEditedCategories(this, 0);
			new AsyncGetHomeBlink(getApplicationContext()).execute();
		}
	}

	@Override
	public boolean onContentTouchedWhenOpening() {
		animationLayout.closeSidebar();
		return false;
	}

	/**
	 * During the onResume method, the data download is started and the receivers are registered.
	 * As soon as the download tasks broadcast that they have finished, the view is updated
	 * in the receivers.
	 */
	@Override
	public void onResume() {
		super.onResume();

		/* The notifications button is reset to be ready to launch the notifications activity */
		canOpenNotifications = true;

		/* The first time, the user is logged in and the data in the carousel and categories
		 * is downloaded; afterwards only the notifications are refreshed */

		if(executeOnce) {
			// Login, and the downloads it starts, run on the first resume of this activity
			// instance only. Every later resume only refreshes notifications.
			executeOnce = false;
			/* When the activity is loaded with extras, they carry the identifier of the blink that
			 * was not found, so a message about it is displayed: here, once the activity shows.
			 */
			if (getIntent().getExtras() != null) {
				// Any extras at all trigger the message; if "blink_search_error" is absent, null is
				// passed.
				showBlinkNotFound(getIntent().getExtras().getString("blink_search_error"));
			}
			new AsyncLogin().execute();
		}
		else
			new AsyncNotifications(this).execute();

		/* The badge counter is updated with the new notifications count */
		H.updateBadgeCounter(badge, this);

		/* Register the receivers for the carousel, categories, lookup errors and badges */
		LocalBroadcastManager.getInstance(this).registerReceiver(carouselReceiver,
				new IntentFilter("update-carousel"));
		// Each registration here is undone in onPause, so broadcasts sent while the activity is
		// paused are not received. The update calls below read the stored data to catch up.
		LocalBroadcastManager.getInstance(this).registerReceiver(categoriesReceiver,
				new IntentFilter("update-home-categories"));
		LocalBroadcastManager.getInstance(this).registerReceiver(lookupReceiver,
				new IntentFilter("error-lookup-home"));
		LocalBroadcastManager.getInstance(this).registerReceiver(badgesReceiver,
				new IntentFilter("update-badges"));

		/* If data is available now it is refreshed, otherwise the receiver broadcast event
		 * will generate similar behavior. The category data is updated only if there are new results.
		 */
		updateCarouselFromObject();

		// The first resume never rebuilds the categories; later resumes rebuild only if a
		// broadcast left newCategoriesDataAvailable set.
		if(ignoreTheFirstTime) {
			ignoreTheFirstTime = false;
		} else {
			updateCategoriesFromObject();
		}

		/* The carousel autoscroller is resumed as the app is back on screen */
		swipeImageCarousel.startSpinning();

		hideProgressDialog();
	}

	@Override
	public void onPause() {
		super.onPause();

		/* Unregister the receivers */
		LocalBroadcastManager.getInstance(this).unregisterReceiver(carouselReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(categoriesReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(lookupReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(badgesReceiver);

		/* The carousel autoscroller is paused when the activity is paused */
		swipeImageCarousel.stopSpinning();
	}

	private BroadcastReceiver badgesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			H.updateBadgeCounter(badge, getApplicationContext());
		}
	};

	private BroadcastReceiver lookupReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			PBApplication application = (PBApplication) getApplicationContext();

			if(application.getValueFor("lookup_error") != null || application.getValueFor("categories_data") == null) {
				int errorCode = Integer.parseInt(application.getValueFor("lookup_error"));
				// Codes: 0 shows the not-found message for the stored "blink_name", 1 the response
				// error, 2 the server-unreachable message. Any other code is ignored.
				switch (errorCode) {
					case 0:
						showBlinkNotFound(application.getValueFor("blink_name"));
						break;
					case 1:
						showResponseError();
						break;
					case 2:
						showCouldNotContactServer();
						break;
					default:
						break;
				}
			}
		}
	};

	private BroadcastReceiver categoriesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The flag is what allows updateCategoriesFromObject to rebuild. It stays set if the
			// data string is still null, so the next resume can pick it up.
			newCategoriesDataAvailable = true;
			updateCategoriesFromObject();
		}
	};

	private BroadcastReceiver carouselReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCarouselFromObject();
		}
	};

	/**
	 * Dynamically updates the categories from a json array containing the data of all
	 * categories.
	 */
	private void updateCategoriesFromObject() {
		PBApplication application = (PBApplication) getApplicationContext();

		/* If the data has not been downloaded yet, this cannot be executed */
		if(application.getValueFor("categories_data") == null)
			return;

		/* If no new data has been received from the server, then nothing is done. */
		if(!newCategoriesDataAvailable)
			return;

		/* First of all, we recreate the cached data json array from the string. */
		try {
			JSONArray categoriesDataArray = new JSONArray(application.getValueFor("categories_data"));

			LayoutInflater inflater = (LayoutInflater)getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			/* Creates views and inserts them in the linear layout */
			LinearLayout vertical_layout = (LinearLayout) findViewById(R.id.vertical_layout);
			/* This first line removes all views from the list (if any) */
			vertical_layout.removeAllViews();

			/* Tracks the nearest blink at zero distance */
			float nearestBlinkDistance = Float.MAX_VALUE;
			String nearestBlinkName = null;

			/* One row for each category is added to the vertical layout. In each category
			 * blinks of the category are listed and made clickable through a listener
			 * on the item.
			 */
			for(int i = 0; i < categoriesDataArray.length(); i++) {
				View blinks_row = inflater.inflate(R.layout.home_categories_row, null);
				TextView categoryTitle = (TextView) blinks_row.findViewById(R.id.category_title);
				TextView blinksEmptyList = (TextView) blinks_row.findViewById(R.id.blinks_list_no_blinks_in_list);
				HorizontalListView blinks_list = (HorizontalListView) blinks_row.findViewById(R.id.horizontal_cell_list);
				List<HomeBlinksData> homeListBlinksDataList = new LinkedList<HomeBlinksData>();

				JSONObject currentCategoryObjectData = null;
				try {
					currentCategoryObjectData = categoriesDataArray.getJSONObject(i);
					final boolean geolocated = currentCategoryObjectData.getBoolean("geolocation");
					String currentCategoryTitle = currentCategoryObjectData.getString("category_name");
					/* Blinks data of the blinks inside the category */
					final JSONArray blinksDataArray = currentCategoryObjectData.getJSONArray("blinks");

					String emptyCategoryString = "";

					if (blinksDataArray.length() == 0) {
						emptyCategoryString = getApplicationContext().getString(R.string.no_blink_for_current_category);
					}

					blinksEmptyList.setText(emptyCategoryString);

					/* The title of the current category is set for the textview */
					categoryTitle.setText(currentCategoryTitle);

					for (int j = 0; j < blinksDataArray.length(); j++) {
						JSONObject currentBlinkObject = (JSONObject) blinksDataArray.get(j);
						// The value is read with getInt, so any fractional part is dropped before
						// the comparison with 0f and the later cast back to int.
						float degreesDistance = currentBlinkObject.getInt("distance");
						final String editor = currentBlinkObject.getString("editor");
						final String title = currentBlinkObject.getString("title");
						final String imageLink = currentBlinkObject.getString("image_home");
						final String blinkName = currentBlinkObject.getString("name");
						final String blinkId = currentBlinkObject.getString("_id");
						float distanceInM = Float.parseFloat(currentBlinkObject.getString("real_distance"));

						//We search for the nearest blink at zero distance and we save its name
						if (degreesDistance == 0f && distanceInM <= nearestBlinkDistance) {
							nearestBlinkDistance = distanceInM;
							nearestBlinkName = blinkName;
						}

						// The clicked position indexes blinksDataArray directly, so the adapter
						// list must keep the same order as the array. A category with no blinks
						// gets no click listener. Each pass replaces the listener with one
						// capturing the same array.
						blinks_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
								try {
									showProgressDialog();

									H.d(((JSONObject) blinksDataArray.get(i)).getString("name"));

									new AsyncLookup(getApplicationContext()).execute(((JSONObject) blinksDataArray.get(i)).getString("name"));

								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});

						HomeBlinksData homeListBlinksData = new HomeBlinksData(
								(int) degreesDistance, editor, title, imageLink, blinkName, blinkId, geolocated);

						homeListBlinksDataList.add(homeListBlinksData);
					} /* To display the single blinks in the category */
				} catch (JSONException e) {
					e.printStackTrace();
				} /* To open a category row from its object */

				HomeBlinksAdapter homeBlinksAdapter = new HomeBlinksAdapter(this, R.layout.home_blink_preview,
						homeListBlinksDataList);

				blinks_list.setAdapter(homeBlinksAdapter);
				vertical_layout.addView(blinks_row);

			} /* Adds a row for each category */

			// Reached only when the whole array parsed, so a top-level parse error leaves the flag
			// set and a later call will retry the rebuild.
			newCategoriesDataAvailable = false;

			/* The spinner is stopped since it is no more needed */
			categoriesSpinner.stop();

			ImageView categoriesSpinnerImageView = (ImageView) findViewById(R.id.categories_spinner);
			categoriesSpinnerImageView.setImageBitmap(null);

			/* Here we check if there is a blink at zero distance and if we can display the zeroKm pop-up */
			if (nearestBlinkName != null && H.canShowZeroKmBlinkPopUp(this, System.currentTimeMillis(), nearestBlinkName)) {
				showZeroKmBlinkPopUp(nearestBlinkName);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Updates the pictures on the home activity carousel from a json array of objects containing
	 * picture links.
	 */
	private void updateCarouselFromObject() {
		PBApplication application = (PBApplication) getApplicationContext();

		/* If the data has not been downloaded yet, this cannot be executed */
		if(application.getValueFor("carousel_data") == null)
			return;

		/* Next we recreate the cached data from the json array containing the picture links. */
		try {
			// The carousel is reinitialized on every resume and every carousel broadcast once data
			// exists. An empty array initializes it with no images, and the spinner is removed all
			// the same.
			JSONArray carouselDataArray = new JSONArray(application.getValueFor("carousel_data"));

			ArrayList<String> carouselImagesList = new ArrayList<String>();

			for(int i = 0; i < carouselDataArray.length(); i++) {
				JSONObject currentCarouselObject = carouselDataArray.getJSONObject(i);

				/* For each image, we simply save the link in a data structure that is the input
				 * for initializing the SwipeImageCarousel.
				 */
				carouselImagesList.add(currentCarouselObject.getString("img"));
			}

			/* The images are set to the right size */
			swipeImageCarousel.setScaleType(ImageView.ScaleType.FIT_XY);

			/* The carousel initializes with the links from current list of pictures */

			swipeImageCarousel.initializeWithUrls(5000, carouselImagesList);
			swipeImageCarousel.setScrollDurationFactor(3.0);
			swipeImageCarousel.setMode(SwipeImageCarousel.TOGGLE_LEFT_RIGHT_INFINITE);

			/* The spinner is stopped since it is no more needed */
			carouselSpinner.stop();
			ImageView carouselSpinnerImageView = (ImageView) findViewById(R.id.carousel_spinner);
			carouselSpinnerImageView.setImageBitmap(null);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The activity is quit only when back is pressed twice within a short interval.
	 */
	@Override
	public void onBackPressed() {

		if(animationLayout.isOpening())
			animationLayout.closeSidebar();
		else {
			// A second back press within 2000 ms of the first finishes the activity; otherwise the
			// flag is cleared and the next press starts over. An open sidebar takes priority and
			// is closed instead.
			if (doubleBackToExitPressedOnce) {
				finish();
			} else {
				doubleBackToExitPressedOnce = true;
				Toast.makeText(this, getString(R.string.toast_quit_application_message), Toast.LENGTH_LONG).show();

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						doubleBackToExitPressedOnce = false;
					}
				}, 2000);
			}
		}
	}

	private void issueBlinkLookup() {
		/* Removes the focus from the edit text and closes the keyboard */
		searchEdit.clearFocus();

		closeSoftKeyboard();

		/* Starts the search for the blinks matching the typed text */
		showProgressDialog();
		// The progress dialog shown here is hidden when AsyncSearchBlinks reports back, or in
		// onResume.
		new AsyncSearchBlinks(this).execute(searchEdit.getText().toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs the user in, sets the received token on the API accessor and starts the
	 * downloads of the home data.
	 */
	private class AsyncLogin extends AsyncTask<String, Void, String> {
		/* Instance variables */
		private JSONObject resultObject = null;
		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;

		@Override
		protected String doInBackground(String... strings) {
			try {
				resultObject = APIAccessor.INSTANCE.login(getApplicationContext());
			} catch (JSONException e) {
				serverNotReachable = true;
				e.printStackTrace();
			} catch (APIAccessor.ConnectionNotAvailableException e) {
				connectionIsNotActivated = true;
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String s) {

			if (resultObject != null) {
	            try {
		            // The token is stored before any of the tasks below are started. A missing
		            // "token" key skips all of them, including GCM registration and position
		            // updates.
		            APIAccessor.INSTANCE.setToken(resultObject.getString("token"));

		            new AsyncGetHomeBlink(getApplicationContext()).execute();
		            new AsyncGetHomepageCarousel(getApplicationContext()).execute();
		            new AsyncNotifications(getApplicationContext()).execute();

		            /* After a successful login, the app is registered on GCM */
		            new AsyncRegisterGCM().execute();

		            /* Starts the position updates. */
		            ((PBApplication) getApplication()).fusedPositionUpdater.startPositionUpdates();

	            } catch (JSONException e) {
		            e.printStackTrace();
	            }
			}

			// Both flags are checked independently, so a failed login shows its error even when
			// resultObject is null.
			if(connectionIsNotActivated) showResponseError();
			if(serverNotReachable) showCouldNotContactServer();

			disableProgressDialogOnFirstLogin = false;
		}
	}

	/**
	 * Sends the received GCM registration id to the server.
	 */
	private class AsyncRegisterApns extends AsyncTask<String, Void, String> {
		/** Instance variables */
		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;

		@Override
		protected String doInBackground(String... strings) {

			try {
				// Expects exactly one argument, the registration id passed by AsyncRegisterGCM.
				APIAccessor.INSTANCE.registerApns(getApplicationContext(), strings[0]);
			} catch (JSONException e) {
				serverNotReachable = true;
				e.printStackTrace();
			} catch (APIAccessor.ConnectionNotAvailableException e) {
				connectionIsNotActivated = true;
				e.printStackTrace();
			}

			return "";
		}

		@Override
		protected void onPostExecute(String s) {

			if(connectionIsNotActivated) showResponseError();
			if(serverNotReachable) showCouldNotContactServer();
		}
	}

	/**
	 * The app registers itself on GCM from background, retrying with exponential backoff.
	 * After a successful registration, the registration id is sent to the server.
	 */
	private class AsyncRegisterGCM extends AsyncTask<String, Void, String> {
		/** Instance variables */
		private boolean connectionIsNotActivated = false;
		private boolean GCMRegistrationError = false;
		private int tryNumber = 0;

		@Override
		protected String doInBackground(String... strings) {

			String registrationId = "";
			// Without a network no registration is tried and the empty string is returned.
			boolean isConnected = H.isNetworkAvailable(getApplicationContext());

			if(!isConnected)
				connectionIsNotActivated = true;
			else {
				/* If the device has no saved registration id, the exponential backoff registration
				 * is tried until a valid registration id is returned, or the maximum number of
				 * tries is reached. */

				registrationId = H.getGcmRegistrationId(getApplicationContext());

				// The loop runs only while the id is empty, so a non-empty value read above skips
				// registration entirely. It stops at the first non-empty id or once tryNumber
				// reaches 5.
				while(registrationId.equals("") && tryNumber < 5)
					registrationId = exponentialBackoffRegisterOnGCM();
				GCMRegistrationError = registrationId.equals("");
			}

			return registrationId;
		}

		@Override
		protected void onPostExecute(String registrationId) {

			// Only a non-empty id is sent to the server; the empty string marks no connection or
			// all attempts failed.
			if(!registrationId.equals("")) {
				H.d("GCM Registration OK");
				/* The registration id is sent to the server */
				new AsyncRegisterApns().execute(registrationId);
			}
			else {
				H.d("GCM Registration failed");
			}

			if(connectionIsNotActivated) showResponseError();
			if(GCMRegistrationError) showCouldNotRegisterOnGCM();
		}

		/**
		 * Before attempting a new registration, waits for the minimum between 60 and 2^i
		 * half-seconds, where i is the current trial.
		 */
		private String exponentialBackoffRegisterOnGCM() {

			try {
				// Waits min(60, 2^tryNumber) × 500 ms before each attempt, including the first.
				// With tryNumber 0..4 the waits are 0.5 s, 1 s, 2 s, 4 s and 8 s, so at most 15.5
				// s in all. The 60 cap (30 s) would only apply from tryNumber 6, which the
				// caller's limit of 5 never reaches.
				Thread.sleep((long) (Math.min(60,Math.pow(2d,tryNumber))*500));
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			String registrationId = "";

			try {
				GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
				String googleId = getString(R.string.google_project_number);

				registrationId = gcm.register(googleId);

				H.saveGcmRegistrationId(getApplicationContext(), registrationId);
			} catch (IOException e) {
				// tryNumber advances only when register throws, so only failed attempts count
				// toward the limit of 5.
				tryNumber++;
				e.printStackTrace();
			}

			return registrationId;
		}
	}
}
