/*
 * Shows the user's cached profile (picture, first and last name, friend and blink counts, email)
 * from a private preferences file, links or unlinks Facebook through a switch, and refreshes the
 * profile from the server. The first onResume either fetches an app token with AsyncLogin or calls
 * asyncTaskToDo directly; asyncTaskToDo then refreshes the profile, starts a Facebook login, or
 * asks whether to link. Facebook login results come back through onActivityResult into
 * callbackManager, whose onSuccess starts AsyncFacebookLogin and then AsyncUpdateUserInfo, whose
 * result setUserInfo writes to both views and cache. The tokens in APIAccessor.INSTANCE, the
 * switch (guarded by forcingStateChange) and the cache file are shared across these steps. Leaving
 * by either back path runs checkAndSaveEmail, which may save a changed address before finishing.
 */
package it.zalvora.pikablink.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncNotifications;
import it.zalvora.pikablink.utils.H;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * to manage personal info of user
 */
public class PersonalProfileActivity extends BaseActivity {


    /**
     * Name of the private preferences file that caches the profile: onCreate reads it with "?" as
     * every default, setUserInfo and the save dialog write it, and emptyUserInfo clears it.
     */
    private static final String CACHE_PREFERENCES = "PikaBlinkCache";
    // from fbsdk
    private CallbackManager callbackManager;

    // necessary to understand if switch changed state due to user or code
    private boolean forcingStateChange = false;
    // necessary to avoid to show twice a progress dialog when starting the activity
    private boolean disableProgressDialogOnFirstLogin = true;

    /**
     * Direct setChecked calls (the dialogs' No buttons and the AsyncUpdateUserInfo failure path)
     * bypass forcingStateChange, so they reach the listener whenever the state actually changes.
     */
    private Switch facebookSwitch = null;
    // makes the initial work in onResume run only once
    private boolean executeOnce = true;
    /**
     * Holds only the most recently created dialog; each show method overwrites it.
     */
    private AlertDialog alertDialog = null;
    /**
     * Limits the link dialog raised from asyncTaskToDo to the first call per activity instance;
     * other callers of that dialog do not check it.
     */
    private boolean showOnce = true;
    /**
     * Written in showInputEmailField's Yes handler, at the same time the typed text is copied into
     * the email field.
     */
    private String newEmail = "";
    /**
     * Reference address for checkAndSaveEmail: the cached value (or "?") at creation, then
     * whatever email_address the server returns in setUserInfo, accepted or not.
     */
    private String oldEmail = "";
    /**
     * Same EditText as the local emailField in onCreate, kept as a field so the editor-action
     * listener can reach its window token.
     */
    private EditText emailPrivateField = null;
    /**
     * The three read permissions passed to every logInWithReadPermissions call here;
     * AsyncUpdateUserInfo also checks the granted set against this list.
     */
    private List<String> permissions = Arrays.asList("user_photos", "email", "user_friends");

    /**
     * Binds cached values to the views and wires every listener; no APIAccessor call is made
     * directly here, the first server work starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FacebookSdk required initialization
        FacebookSdk.sdkInitialize(getApplicationContext());
        // The refresh is asynchronous and nothing in this method waits for it.
        AccessToken.refreshCurrentAccessTokenAsync();

        setContentView(R.layout.activity_personal_profile);

        // Each displayed field reads its key with "?" as default, so a fresh install or a cleared
        // cache shows "?" throughout.
        final SharedPreferences sharedPreferences = getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back button goes through the same email check as onBackPressed, so the
                // activity closes only when that check, or a dialog it opens, calls finish.
                checkAndSaveEmail();
            }
        });

        TextView name = (TextView) findViewById(R.id.facebook_name);
        name.setText(sharedPreferences.getString("facebookName", "?"));

        TextView facebookSurname = (TextView) findViewById(R.id.facebook_surname);
        facebookSurname.setText(sharedPreferences.getString("facebookSurname", "?"));

        TextView facebookFriends = (TextView) findViewById(R.id.number_of_friends);
        facebookFriends.setText(sharedPreferences.getString("numberOfFriends", "?"));
        facebookFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The friends count and the friends image both show the progress dialog and then
                // start AsyncAllFriends.
                showProgressDialog();
                new AsyncAllFriends().execute();
            }
        });

        TextView numberOfBlinks = (TextView) findViewById(R.id.number_of_blinks);
        numberOfBlinks.setText(sharedPreferences.getString("numberOfBlinks", "?"));

        final EditText emailField = (EditText) findViewById(R.id.email_field);
        emailField.setText(sharedPreferences.getString("emailField", "?"));
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                emailField.setCursorVisible(true);
                // Returning false lets the EditText still handle the touch itself, so focus,
                // cursor placement and the keyboard behave normally.
                return false;
            }
        });

        // Baseline for checkAndSaveEmail; with an empty cache this is "?", which that check treats
        // as unchanged.
        oldEmail = emailField.getText().toString();

        emailPrivateField = emailField;

        emailPrivateField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // IME action buttons usually deliver a null KeyEvent, so only an Enter key event
                // is consumed here; other actions return false and get default handling.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(emailPrivateField.getWindowToken(), 0);
                    emailField.setCursorVisible(false);
                    return true;
                }
                return false;
            }
        });

        ImageView friendsImage = (ImageView) findViewById(R.id.friends_view);
        friendsImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgressDialog();
                new AsyncAllFriends().execute();
            }
        });


        // Must exist before registerCallback; onActivityResult forwards the login activity's
        // result into it, and that is what fires the callback below.
        callbackManager = CallbackManager.Factory.create();

        // in result activity you must have an instance of CallbackManager to access result, onActivityResult will do the work
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is stored in APIAccessor and the switch forced on before
                // AsyncFacebookLogin runs, so later getFacebookToken checks see a non-empty value.
                final String accessToken = loginResult.getAccessToken().getToken();
                // we are sure to have the facebook token since now
                APIAccessor.INSTANCE.setFacebookToken(accessToken);
                setFacebookSwitchChecked(true);
                H.fD("logged in");
                new AsyncFacebookLogin().execute(accessToken);
            }

            // A cancelled login leaves the switch state and the stored authorization mark
            // untouched.
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException e) {
                // Turns the switch off without running the logout listener, then calls
                // H.markRevokeFacebookAuthorization and hides the progress dialog.
                setFacebookSwitchChecked(false);
                H.markRevokeFacebookAuthorization(getApplicationContext());
                hideProgressDialog();
                H.fD("Exception: " + e.getMessage());
            }
        });


        // The same view is cast to Switch below; Switch extends TextView, so this typeface applies
        // to the switch's own text.
        TextView facebookLoginLogout = (TextView) findViewById(R.id.facebook_login_logout);
        Typeface type = Typeface.createFromAsset(getAssets(), "fonts/NeuroPol.ttf");
        facebookLoginLogout.setTypeface(type);

        ImageView facebookPictureProfile = (ImageView) findViewById(R.id.facebook_picture_profile);
        String url = sharedPreferences.getString("profilePicture", "?");
        // The "?" default means no cached picture URL, so the placeholder drawable is shown and no
        // load is started.
        if (url.equals("?")) {
            facebookPictureProfile.setImageResource(R.drawable.empty_picture);
        } else {
            setImageViewFromURL(facebookPictureProfile, url);
        }

        facebookSwitch = (Switch) findViewById(R.id.facebook_login_logout);
        facebookSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Changes made through setFacebookSwitchChecked raise this flag, so only user
                // toggles and unguarded setChecked calls reach the login or logout below.
                if (forcingStateChange) {
                    return;
                }

                if (b) {
                    // if login requested
                    // we'll login, but we might need to ask permissions
                    if (H.wasFacebookLoginAuthorized(getApplicationContext()) != 1) {
                        // Any value other than 1 from H.wasFacebookLoginAuthorized goes straight
                        // to the Facebook permission dialog; with 1, performFacebookLogin chooses
                        // between app login, Facebook login and a profile refresh.
                        LoginManager.getInstance().logInWithReadPermissions(PersonalProfileActivity.this, permissions);
                    } else {
                        performFacebookLogin();
                    }

                } else {
                    performFacebookLogout();
                    // Offline the logout puts the switch back on, and the profile stays.
                    if (!facebookSwitch.isChecked()) {
                        // Clears both the visible fields and every key in the cache file.
                        emptyUserInfo();
                    }
                }
            }
        });

    }

    /**
     * executeOnce makes the first resume start the chain exactly once: without an app token
     * AsyncLogin runs and calls asyncTaskToDo when it succeeds, with one asyncTaskToDo runs now.
     * Later resumes only hide the progress dialog.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (executeOnce && APIAccessor.INSTANCE.getRawToken().equals("")) {
            // this code will be executed only if we don't have the token
            Log.d("fb", "we don't have token so we have to do app-login");
            new AsyncLogin().execute();
            executeOnce = false;
        }
        if (executeOnce) {
            // this code will be executed if we already have the token
            executeOnce = false;
            Log.d("fb", "we've already the token needed for to call api");
            asyncTaskToDo();
        }
        // Runs on every resume, including the first, where the task just started has not finished
        // yet.
        hideProgressDialog();
    }

    /**
     * setChecked notifies the listener synchronously when the state changes, so raising
     * forcingStateChange around it keeps programmatic updates from starting a login or logout.
     */
    private void setFacebookSwitchChecked(boolean newState) {
        forcingStateChange = true;

        facebookSwitch.setChecked(newState);
        facebookSwitch.invalidate();

        forcingStateChange = false;
    }

    /**
     * Three cases: network up with an app token (ask Facebook to log in if it holds no access
     * token, else refresh the profile when APIAccessor has a Facebook token); no app token (fetch
     * one via AsyncLogin, whose success re-enters asyncTaskToDo); or offline with a token (switch
     * off and show an error). The middle case is chosen whatever the network state.
     */
    private void performFacebookLogin() {
        // Still true while the first AsyncLogin's onPostExecute runs asyncTaskToDo, so a login
        // reached from there opens no second progress dialog.
        if (!disableProgressDialogOnFirstLogin) {
            showProgressDialog();
        }
        // if network is active and we have a valid token we call to retrieve info about the user
        if (H.isNetworkAvailable(PersonalProfileActivity.this) && !APIAccessor.INSTANCE.getRawToken().equals("")) {
            Log.d("fb", "1 login");
            H.markGrantFacebookAuthorization(PersonalProfileActivity.this);

            if (AccessToken.getCurrentAccessToken() == null) {
                // no facebook access token yet, so we ask facebook to log in
                LoginManager.getInstance().logInWithReadPermissions(PersonalProfileActivity.this,
                        permissions);
            } else {
                // if we already have a facebook token and we haven't just logged in to Facebook and we have already done login to pikablink we can UpdateUserInfo
                if (!APIAccessor.INSTANCE.getFacebookToken().equals("")) {
                    new AsyncUpdateUserInfo().execute();
                }
            }

            // The switch is forced on even when Facebook's login dialog has only just been opened;
            // onError turns it back off.
            setFacebookSwitchChecked(true);

        } else if (APIAccessor.INSTANCE.getRawToken().equals("")) {

            H.markGrantFacebookAuthorization(this);
            // if we don't have the app token (first launch) we use AsyncLogin before of AsyncUpdateUserInfo
            new AsyncLogin().execute();

            // if there is problems no internet or facebook request fails...
        } else {
            hideProgressDialog();
            setFacebookSwitchChecked(false);
            showFacebookConnectionError();
        }
    }

    /**
     * We set to empty variables
     */
    private void emptyUserInfo() {
        ImageView facebookPictureProfile = (ImageView) findViewById(R.id.facebook_picture_profile);
        facebookPictureProfile.setImageResource(R.drawable.empty_picture);

        TextView name = (TextView) findViewById(R.id.facebook_name);
        name.setText("?");

        TextView facebookSurname = (TextView) findViewById(R.id.facebook_surname);
        facebookSurname.setText("?");

        TextView facebookFriends = (TextView) findViewById(R.id.number_of_friends);
        facebookFriends.setText("?");

        TextView numberOfBlinks = (TextView) findViewById(R.id.number_of_blinks);
        numberOfBlinks.setText("?");

        EditText email = (EditText) findViewById(R.id.email_field);
        email.setText("?");


        SharedPreferences sharedPreferences = getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // clear removes every key of the PikaBlinkCache file, not only those shown above; apply
        // writes it in the background.
        editor.clear().apply();
    }

    private void performFacebookLogout() {
        showProgressDialog();
        // Logging out needs the network. Offline, the switch is put back on, so the listener
        // keeps the profile.
        if (H.isNetworkAvailable(PersonalProfileActivity.this)) {
            if (LoginManager.getInstance() != null) {
                LoginManager.getInstance().logOut();
            }

            H.fD("Logout");
            // An empty Facebook token makes asyncTaskToDo and performFacebookLogin treat the user
            // as not yet logged in to Facebook.
            APIAccessor.INSTANCE.setFacebookToken("");
            H.markRevokeFacebookAuthorization(getApplicationContext());
            setFacebookSwitchChecked(false);

            hideProgressDialog();
        } else {
            hideProgressDialog();
            setFacebookSwitchChecked(true);
            showFacebookConnectionError();
        }
    }

    /**
     * Yes opens the Facebook permission dialog, whose result arrives through callbackManager; No
     * turns the switch off directly, which runs the listener's logout path only if the switch was
     * on.
     */
    public void showDoYouWantToLinkFacebook() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.not_connected_to_facebook))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {

                                Log.d("fb", "User clicked tes! new AsyncLogin's coming...");
                                LoginManager.getInstance().logInWithReadPermissions(PersonalProfileActivity.this,
                                        permissions);

                            }
                        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        Log.d("fb", "User clicked no!");
                        facebookSwitch.setChecked(false);
                        dialog.cancel();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Server returned an error while retrieving user info from facebook, let's ask the user to reapprove pikablink permissions to his facebook account
     */
    public void showYouChangedPermissions() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.permissions_changed))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Requests the full permissions list again so the missing ones can
                                // be granted.
                                LoginManager.getInstance().logInWithReadPermissions(PersonalProfileActivity.this,
                                        permissions);

                            }
                        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        Log.d("fb", "User clicked no!");
                        facebookSwitch.setChecked(false);
                        dialog.cancel();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Raised by setUserInfo when the server's address is missing or a Facebook one; Yes opens
     * showInputEmailField, No leaves the field as it is.
     */
    public void showNotValidEmailAddress() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.not_valid_email_address))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showInputEmailField();
                            }
                        })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The typed text is neither validated nor sent here; it only replaces the email field's text,
     * and checkAndSaveEmail validates it when the user leaves.
     */
    public void showInputEmailField() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.enter_email_address))
                .setCancelable(false);

        // Plain text input type, so the keyboard shows no email-specific layout.
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        alertDialogBuilder.setView(input);

        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PersonalProfileActivity.this.newEmail = input.getText().toString();
                EditText emailField = (EditText) findViewById(R.id.email_field);
                emailField.setText(newEmail);
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Yes sends the address through AsyncUpdateUserEmail and caches it; No finishes without
     * saving, and the cached emailField keeps its previous value.
     */
    public void showDoYouWantSave(final String email) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.do_you_want_save))
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The cache is written before the server has answered. The activity
                        // finishes once the server confirms, and stays to show a failure.
                        new AsyncUpdateUserEmail().execute(email);

                        SharedPreferences sharedPreferences = getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        editor.putString("emailField", email);
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        finish();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Leaves the activity open so the user can correct the address; unlike the other dialogs here
     * it keeps the default cancelable behaviour.
     */
    public void showEmailValidationError() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(PersonalProfileActivity.this, R.style.CustomAlertDialogStyle));
        // set dialog message
        alertDialogBuilder
                .setMessage(getString(R.string.email_validation_error))
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Format checker for email addresses
     */
    private boolean isEmailValid(String email) {
        return (email == null) ? false : Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Loads through the shared Universal Image Loader instance and sets the bitmap when loading
     * completes; only completion is handled, so a failed load leaves the view showing what it had.
     */
    private void setImageViewFromURL(final ImageView resource, String url) {
        ImageLoader loader = ImageLoader.getInstance();

        loader.loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                resource.setImageBitmap(loadedImage);
            }
        });
    }

    /**
     * Shows the user info returned by the server and stores it in the cache
     *
     * @param userInfo Json returned by the server
     * @throws JSONException
     */
    public void setUserInfo(JSONObject userInfo) throws JSONException {
        SharedPreferences sharedPreferences = this.getSharedPreferences(CACHE_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Each getString throws JSONException on a missing key; since editor.apply comes last,
        // such a failure leaves the cache unwritten while views set before it keep their new text.
        JSONObject user = userInfo.getJSONObject("user");

        ImageView facebookPictureProfile = (ImageView) findViewById(R.id.facebook_picture_profile);
        setImageViewFromURL(facebookPictureProfile, user.getString("profile_image_url"));
        editor.putString("profilePicture", user.getString("profile_image_url"));
        Log.d("fb", "finished update info");

        TextView facebookName = (TextView) findViewById(R.id.facebook_name);
        facebookName.setText(user.getString("facebook_first_name"));
        editor.putString("facebookName", user.getString("facebook_first_name"));

        TextView facebookSurname = (TextView) findViewById(R.id.facebook_surname);
        facebookSurname.setText(user.getString("facebook_last_name"));
        editor.putString("facebookSurname", user.getString("facebook_last_name"));

        TextView facebookFriends = (TextView) findViewById(R.id.number_of_friends);
        facebookFriends.setText(user.getString("facebook_friends"));
        editor.putString("numberOfFriends", user.getString("facebook_friends"));

        TextView numberOfBlinks = (TextView) findViewById(R.id.number_of_blinks);
        numberOfBlinks.setText(user.getString("total_shared_blink"));
        editor.putString("numberOfBlinks", user.getString("total_shared_blink"));

        String emailToCheck = user.getString("email_address");
        // Takes the server value even when it is rejected below; e.g. a server value ending in
        // @facebook.com makes any address typed into the prompt count as changed on exit.
        this.oldEmail = emailToCheck;
        // if email address is not set or if it is a facebook email we show a dialog for asking to enter a correct email address, otherwise we show it in email field
        if (!emailToCheck.equals("?") && !emailToCheck.equals("") && !emailToCheck.endsWith("@facebook.com")) {
            EditText email = (EditText) findViewById(R.id.email_field);
            email.setText(emailToCheck);
            editor.putString("emailField", user.getString("email_address"));
        } else {
            showNotValidEmailAddress();
        }

        editor.apply();
    }

    public void checkAndSaveEmail() {
        EditText emailField = (EditText) findViewById(R.id.email_field);
        String emailToCheck = emailField.getText().toString();
        if (!emailToCheck.equals(oldEmail) && !emailToCheck.equals("?")) {
            if (isEmailValid(emailField.getText().toString())) {
                showDoYouWantSave(emailField.getText().toString());
            } else {
                showEmailValidationError();
            }
        } else {
            finish();
        }
    }

    /**
     * Runs once an app token exists: with the authorization mark at 1 and a Facebook token it
     * forces the switch on and starts AsyncNotifications and AsyncUpdateUserInfo; with the mark
     * but no token it calls performFacebookLogin; without the mark it shows the link dialog, at
     * most once.
     */
    public void asyncTaskToDo() {
        // we call AsyncNotifications every time that the app is launched
        if (H.wasFacebookLoginAuthorized(getApplicationContext()) == 1) {
            // we are already logged in to facebook
            if (!APIAccessor.INSTANCE.getFacebookToken().equals("")) {
                setFacebookSwitchChecked(true);
                (new AsyncNotifications(PersonalProfileActivity.this)).execute();
                new AsyncUpdateUserInfo().execute();
            } else {
                // we need to login to facebook
                performFacebookLogin();
            }

        } else {
            // we have to ask the user if he wants to login with facebook
            if (showOnce) {
                showDoYouWantToLinkFacebook();
                showOnce = false;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // System back is routed into the email check and super is not called, so the activity
        // closes only through finish in that flow.
        checkAndSaveEmail();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without this forward the FacebookCallback registered in onCreate never receives the
        // login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Exchanges the Facebook token in params[0], which must be present, for the server's login
     * result. doInBackground only records an outcome, and onPostExecute acts on it on the main
     * thread; at most one flag is set, since the first exception ends the try and leaves
     * resultObject null.
     */
    protected class AsyncFacebookLogin extends AsyncTask<String, Void, String> {

        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private JSONObject resultObject = null;

        @Override
        protected String doInBackground(String... params) {
            try {
                resultObject = APIAccessor.INSTANCE.facebookLogin(getApplicationContext(),
                        params[0]);
            } catch (JSONException e) {
                // A JSONException from the call is handled as the server being unreachable.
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

            if (resultObject != null) {
                try {
                    // A missing unique_id falls to the catch, which hands off to
                    // performFacebookLogin instead of clearing the link.
                    H.saveUniqueId(getApplicationContext(), resultObject.getString("unique_id"));
                    setFacebookSwitchChecked(true);
                    H.markGrantFacebookAuthorization(getApplicationContext());
                    hideProgressDialog();
                    new AsyncUpdateUserInfo().execute();
                } catch (JSONException e) {
                    e.printStackTrace();
                    H.d("problems retrieving unique_id after facebook login");
                    performFacebookLogin();
                }
            }

            if (connectionIsNotActivated) {
                setFacebookSwitchChecked(false);
                H.markRevokeFacebookAuthorization(getApplicationContext());
                hideProgressDialog();
                showResponseError();
            }

            if (serverNotReachable) {
                setFacebookSwitchChecked(false);
                H.markRevokeFacebookAuthorization(getApplicationContext());
                hideProgressDialog();
                showCouldNotContactServer();
            }
        }
    }

    /**
     * Fetches the app token, ignoring any parameters; on success the token is stored before
     * asyncTaskToDo runs, so a performFacebookLogin reached from there takes its network branch
     * instead of starting AsyncLogin again.
     */
    private class AsyncLogin extends AsyncTask<String, Void, String> {

        private JSONObject resultObject = null;
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;

        @Override
        protected String doInBackground(String... params) {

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
        protected void onPostExecute(String result) {

            if (resultObject != null) {

                try {
                    APIAccessor.INSTANCE.setToken(resultObject.getString("token"));
                    asyncTaskToDo();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (connectionIsNotActivated) {
                setFacebookSwitchChecked(false);

                showResponseError();
            }

            if (serverNotReachable) {
                // Logout comes first because offline it forces the switch back on; the forced off
                // right after is the state that remains.
                performFacebookLogout();
                setFacebookSwitchChecked(false);

                showCouldNotContactServer();
            }

            // Cleared after every outcome and after asyncTaskToDo, so only this first login chain
            // runs without its own progress dialog.
            disableProgressDialogOnFirstLogin = false;
        }
    }

    /**
     * Fetches the profile and hands it to setUserInfo. On a JSONException it tells cases apart: no
     * Facebook access token means unlink and ask again, a granted set missing any requested
     * permission means ask to re-approve, otherwise a plain server error.
     */
    private class AsyncUpdateUserInfo extends AsyncTask<String, Void, String> {

        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private JSONObject resultObject = null;

        @Override
        protected String doInBackground(String... params) {

            try {
                resultObject = APIAccessor.INSTANCE.getUserInfo(getApplicationContext());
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

            if (resultObject != null) {
                try {
                    Log.d("fb", "updating user's info");
                    setUserInfo(resultObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("fb", "FAILED update info");
            }

            if (connectionIsNotActivated) {
                showResponseError();
            }

            if (serverNotReachable) {
                if (AccessToken.getCurrentAccessToken() == null) {
                    emptyUserInfo();
                    // This setChecked bypasses forcingStateChange, so if the switch was on the
                    // listener runs performFacebookLogout before the dialog opens.
                    facebookSwitch.setChecked(false);
                    showDoYouWantToLinkFacebook();
                } else {
                    Log.d("Permissions", AccessToken.getCurrentAccessToken().getPermissions().toString());
                    // E.g. if user_photos was declined, the granted set lacks one of the three
                    // requested names and containsAll is false.
                    if (!AccessToken.getCurrentAccessToken().getPermissions().containsAll(permissions)) {
                        showYouChangedPermissions();
                    } else {
                        showCouldNotContactServer();
                    }
                }
            }
        }
    }

    /**
     * This task has the aim to update user's email into the server
     */
    private class AsyncUpdateUserEmail extends AsyncTask<String, Void, String> {

        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private JSONObject resultObject = null;

        @Override
        protected String doInBackground(String... params) {

            try {
                // params[0] is the address confirmed in showDoYouWantSave; exactly one is
                // expected.
                resultObject = APIAccessor.INSTANCE.updateUserEmail(getApplicationContext(), params[0]);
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

            if (resultObject != null) {
                try {
                    EditText emailField = (EditText) findViewById(R.id.email_field);
                    // The activity closes only if the server's new_email_address equals the
                    // field's current text; a mismatch (e.g. the field edited again while waiting)
                    // or a missing key, which throws JSONException, leaves it open.
                    if (emailField.getText().toString().equals(resultObject.get("new_email_address"))) {
                        Log.d("PIKABLINK", "Email successfullu updated.");
                        finish();
                    } else {
                        Log.d("PIKABLINK", "email update failed - 1");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                Log.d("PIKABLINK", "email update failed - 2");
            }

            // Both errors leave the activity open, while the cache already holds the new address
            // written by the Yes button.
            if (connectionIsNotActivated) {
                showResponseError();
            }

            if (serverNotReachable) {
                showCouldNotContactServer();
            }
        }
    }
}
