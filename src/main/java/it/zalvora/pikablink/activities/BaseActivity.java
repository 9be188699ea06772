package it.zalvora.pikablink.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncLookup;
import it.zalvora.pikablink.network.AsyncNotifyShare;
import it.zalvora.pikablink.utils.H;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

	/**
	 * Set by the lifecycle callbacks. Most dialog methods do nothing while it is false.
	 */
	private boolean isShowing = false;
	private ProgressDialog progressDialog = null;
	private AlertDialog alertDialog = null;
	/**
	 * Stops a second zero-km popup while one is open. That popup's OK button, or onStop cancelling
	 * it, sets it back to true.
	 */
	private boolean zeroKmBlinkPopUp = true;

	  /*
	    Gets information of the current activity is being shown or not
	   */
	public boolean isShowing() {
		return isShowing;
	}

	  /*
	   Sets when this activity is shown to the user
	  */
	@Override
	public void onResume() {
		super.onResume();
		// This activity is now being displayed
		this.isShowing = true;
	}
	  /*
	      Sets when this activity is not shown to the user
	   */
	@Override
	public void onPause() {
		// This activity is not being displayed
		this.isShowing = false;
		super.onPause();
	}

	  /*
	   Shows that the sharing in FB has been done.
	  */
	public void showFacebookSharingOK() {
		this.showProgressCancelingAlertDialog(getString(R.string.sharing), getString(R.string.facebook_share_success));
	}

	  /*
	   Shows that the sharing in FB has been done.
	  */
	public void showFacebookSharingOK(boolean isShowing) {
		// Overrides the lifecycle flag so a caller can force the dialog to appear, or suppress it,
		// whatever the activity state.
		this.isShowing = isShowing;
		this.showProgressCancelingAlertDialog(getString(R.string.sharing), getString(R.string.facebook_share_success));
	}

	  /*
	   Shows that the sharing in Twitter has been done.
	  */
	public void showTwitterSharingOK() {
		this.showProgressCancelingAlertDialog(getString(R.string.sharing), getString(R.string.twitter_share_success));
	}

	  /*
	   Shows that the sharing in FB has Failed.
	   */
	public void showFacebookSharingFailed() {
		this.showProgressCancelingAlertDialog(getString(R.string.sharing), getString(R.string.facebook_share_error));
	}
	  /*
	   Shows an alert dialog that could not register application on GCM
	  */
	public void showCouldNotRegisterOnGCM() {
		this.showAlertDialog(getString(R.string.error), getString(R.string.gcm_error));
	}

	  /*
		Shows an alert dialog that could not contact the server
	  */
	public void showCouldNotContactServer() {
		this.showAlertDialog(getString(R.string.error), getString(R.string.server_unreachable));
	}

	  /*
		Shows an alert dialog that connection is not activated
	   */
	public void showResponseError() {
		this.showAlertDialog(getString(R.string.error), getString(R.string.connection_not_activated));
	}

	public void showFacebookConnectionError() {
		this.showAlertDialog(getString(R.string.error), getString(R.string.facebook_connection_not_activated));
	}

	public void showLogoutMessage() {
		this.showAlertDialog(getString(R.string.logout), getString(R.string.facebook_logout));
	}

	public void showCopyToClipBoardDone() { this.showAlertDialog(getString(R.string.pasteboard), getString(R.string.blink_copied_pasteboard)); }

	public void showBlinkNotFound(String name) { this.showAlertDialog(getString(R.string.error), getString(R.string.blink_not_found) + name); }

	public void showNoBlinkNotificationInfo(String editorName, String publicationDate, String blinkNotInfo) {
		this.showAlertDialog(getString(R.string.notification_from) + editorName + "\n" + publicationDate, blinkNotInfo);
	}

	public void showPikaBlinkSystemNotification(String publicationDate, String notificationText) {
		this.showAlertDialog(getString(R.string.notification_pikablink) + "\n" + publicationDate, notificationText);
	}

	  /*
	   Shows an alert dialog to ask the user to go check notification
	  */
	public void showNewNotificationPopUp() {
		// Only the last dialog created is held in alertDialog. Older ones are not tracked and
		// cannot be dismissed here.
		if(isShowing && alertDialog != null) {
			alertDialog.dismiss();
		}

		// Unlike the other dialogs, this one is built and shown even when the activity is not
		// showing.
		ContextThemeWrapper alertDialogTheme = new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(alertDialogTheme);
		alertDialogBuilder.setTitle(getString(R.string.new_notification_title));
		alertDialogBuilder.setMessage(getString(R.string.notification_new_messages))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(getApplicationContext(), NotificationsActivity.class);
						startActivity(intent);
						// The current activity closes so that back navigation does not return to
						// it.
						finish();
					}
				});

		// create alert dialog
		alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	  /*
	   Shows an alert dialog to ask the user to go check the zero kilometer blink.
	   If it is open, ask to open it.
	  */
	public void showZeroKmBlinkPopUp(final String blinkName) {
		if(isShowing && zeroKmBlinkPopUp) {
			ContextThemeWrapper alertDialogTheme = new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(alertDialogTheme);
			alertDialogBuilder.setTitle(getString(R.string.wow_title));
			alertDialogBuilder.setMessage(getString(R.string.zero_km_popup_message))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The progress dialog stays up until the lookup reports back or the
							// activity stops.
							showProgressDialog();
							new AsyncLookup(getApplicationContext()).execute(blinkName);
							zeroKmBlinkPopUp = true;
						}
					});

			// create alert dialog
			alertDialog = alertDialogBuilder.create();

			// Don't ask again until this one is confirmed
			zeroKmBlinkPopUp = false;

			// show it
			alertDialog.show();
		}
	}

	  /*
		Shows an alert dialog and cancels any progress dialog currently shown
	   */
	public void showProgressCancelingAlertDialog(String title, String message) {
		// Does nothing while the activity is hidden, so the progress dialog is not hidden either.
		if(isShowing) {
			ContextThemeWrapper alertDialogTheme = new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(alertDialogTheme);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message)
					.setCancelable(false)
					.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							hideProgressDialog();
							dialog.cancel();
							// Closing also finishes the activity, unlike showAlertDialog.
							finish();
						}
					});

			// create alert dialog
			alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
	}

	  /*
	  Shows an alert dialog with a specific title and message
	 */
	public void showAlertDialog(String title, String message) {
		if(isShowing) {
			ContextThemeWrapper alertDialogTheme = new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(alertDialogTheme);
			alertDialogBuilder.setTitle(title);
			alertDialogBuilder.setMessage(message)
					.setCancelable(false)
					.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							hideProgressDialog();
							dialog.cancel();
						}
					});

			// create alert dialog
			alertDialog = alertDialogBuilder.create();

			// show it
			alertDialog.show();
		}
	}

	  /*
		Stops to show alert and progress dialogues if BaseActivity stops
	   */
	@Override
	protected void onStop() {
		// Both dialogs are cancelled so they do not outlive the activity's window. A zero-km popup
		// cancelled here may be shown again once the activity returns.
		hideProgressDialog();
		if(alertDialog != null) {
			alertDialog.cancel();
		}
		zeroKmBlinkPopUp = true;
		super.onStop();
	}

	  /*
	  Get the result from Twitter publishing.
	  If OK navigate and notify the server that a Blink has been shared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			case RESULT_OK:
				switch(requestCode) {
					// The tweet flow's result. Any other request code is ignored.
					case H.TWITTER_REQUEST_CODE:
						// The tweet was OK
						this.isShowing = true;
						showTwitterSharingOK();
						// Sends the four stored share values to AsyncNotifyShare in this order.
						new AsyncNotifyShare(this).execute(H.getApplicationObject(this.getApplicationContext()).getValueFor("blinkShareName"),
								H.getApplicationObject(this.getApplicationContext()).getValueFor("sharePackage"),
								H.getApplicationObject(this.getApplicationContext()).getValueFor("shared_text"),
								H.getApplicationObject(this.getApplicationContext()).getValueFor("shared_image_url"));
						break;
				}
				break;

			case RESULT_CANCELED:
				break;
		}
	}

	public void showProgressDialog() {
		// The dialog is created once and reused. It cannot be dismissed with back.
		if(progressDialog == null) {
			progressDialog = new ProgressDialog(this, R.style.ProgressDialogTheme);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		progressDialog.show();
	}


	public void hideProgressDialog() {
		// Safe to call before any progress dialog has been shown.
		if(progressDialog != null) {
			progressDialog.cancel();
		}
	}


	  /*
      Gets all of the categories from server and goes to
	  CategoriesActivity by passing this categories.
	 */
	public class AsyncAllCategories extends AsyncTask<String, Void, String> {

		private JSONObject resultObject = null;
		private JSONArray categoryList = null;
		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;

		@Override
		protected String doInBackground(String... nothing) {
			try {
				resultObject = APIAccessor.INSTANCE.allCategories(BaseActivity.this.getApplicationContext());
				if(resultObject != null) {
					// A null response sets no flag, so nothing navigates and no error is shown.
					this.categoryList = resultObject.getJSONArray("result");
				}
			} catch (JSONException e) {
				// Malformed or missing JSON is reported as an unreachable server.
				serverNotReachable = true;
				e.printStackTrace();
			} catch (APIAccessor.ConnectionNotAvailableException e) {
				connectionIsNotActivated = true;
				e.printStackTrace();
			}
			// The return value is unused. Results travel through the fields.
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(this.categoryList != null) {
				Intent intent = new Intent(getApplicationContext(), CategoriesActivity.class);
				intent.putExtra("categories_list", this.categoryList.toString());
				startActivity(intent);
			}

			// Both error flags can only be set one at a time, since a single try block sets them.
			if(connectionIsNotActivated) {
				hideProgressDialog();
				showResponseError();
			}

			if(serverNotReachable) {
				hideProgressDialog();
				showCouldNotContactServer();
			}
		}
	}

	  /*
      Gets all of the current friends from server and goes to
	  FriendsActivity by passing this friends.
	 */
	public class AsyncAllFriends extends AsyncTask<String, Void, String> {

		private JSONObject resultObject = null;
		private JSONArray friendList = null;
		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;

		@Override
		protected String doInBackground(String... nothing) {
			try {
				resultObject = APIAccessor.INSTANCE.allFriends(BaseActivity.this.getApplicationContext());
				if(resultObject != null) {
					// The friends array sits under "friends", not "result".
					this.friendList = resultObject.getJSONArray("friends");
				}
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
		protected void onPostExecute(String result) {
			if(this.friendList != null) {
				Intent intent = new Intent(getApplicationContext(), FriendsActivity.class);
				intent.putExtra("friends_list", this.friendList.toString());
				startActivity(intent);
			}

			if(connectionIsNotActivated) {
				hideProgressDialog();
				showResponseError();
			}

			if(serverNotReachable) {
				hideProgressDialog();
				showCouldNotContactServer();
			}
		}
	}

	  /*
      Gets all of the current authors of PikaBlink and goes to
	  EditorsActivity by passing this authors.
	 */
	public class AsyncAllKnownEditors extends AsyncTask<String, Void, String> {

		private JSONObject resultObject = null;
		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;

		@Override
		protected String doInBackground(String... nothing) {
			try {
				// The raw object is kept and the "editors" array is read later, on the UI thread.
				resultObject = APIAccessor.INSTANCE.allKnownEditors(BaseActivity.this.getApplicationContext());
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
		protected void onPostExecute(String result) {
			if(this.resultObject != null) {
				try {
					Intent intent = new Intent(getApplicationContext(), EditorsActivity.class);
					intent.putExtra("editors_list", this.resultObject.getJSONArray("editors").toString());
					startActivity(intent);
				} catch (JSONException e) {
					// A response without "editors" is reported as an unreachable server, as in the
					// other lists.
					serverNotReachable = true;
					e.printStackTrace();
				}
			}

			if(connectionIsNotActivated) {
				hideProgressDialog();
				showResponseError();
			}

			if(serverNotReachable) {
				hideProgressDialog();
				showCouldNotContactServer();
			}
		}
	}
}
