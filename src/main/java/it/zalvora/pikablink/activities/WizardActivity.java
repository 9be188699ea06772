/*
 * Runs a five-page onboarding pager whose last page offers Facebook login, a skip link, a close
 * link and tappable privacy and terms links. Selecting a page switches those controls on or off;
 * login and skip show only when no Facebook access token exists, and close shows when one does.
 * The login button starts the Facebook SDK flow, whose result comes back through onActivityResult
 * to callbackManager. On success, AsyncFacebookLogin exchanges the token with the server, then
 * either saves the returned unique_id and opens HomeActivity or revokes the authorization and
 * shows an error. The canClick flags, reset in onResume, let each link fire once per visit.
 */
package it.zalvora.pikablink.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.fragments.WizardFragment;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.utils.H;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardActivity extends BaseActivity{
    /**
     * Used both as the page count and as the offscreen limit; pages are numbered 0 to 4, so
     * position 4 is the last page.
     */
    private static final int NUM_PAGES = 5;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    /**
     * One-shot guards: a tap clears its flag, so a second tap before the activity leaves does
     * nothing; onResume sets them back to true.
     */
    private boolean canClickTermsAndConditions;
    private boolean canClickSkip;
    private boolean canClickFacebook;
    /**
     * Created in onCreate and needed by onActivityResult to route the login result to the callback
     * registered below.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before AccessToken and LoginManager are used later in this
        // method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_wizard);

        mPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // A limit of NUM_PAGES keeps every page's fragment alive, so swiping back does not rebuild
        // pages.
        mPager.setOffscreenPageLimit(NUM_PAGES);
        mPager.setAdapter(mPagerAdapter);

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}

            @Override
            public void onPageSelected(int position){
                // These controls belong to the activity layout, not to the page fragments, so one
                // set is shown or hidden for whichever page is selected.
                ImageView buttonFacebook = (ImageView)findViewById(R.id.imageButton_ok);
                TextView skip = (TextView)findViewById(R.id.skip);
                TextView exit = (TextView)findViewById(R.id.exit);
                TextView ptc = (TextView)findViewById(R.id.term_and_condition);
                if(position == 4){
                    // A current token means the user is already logged in, so only the close link
                    // is offered instead of login and skip.
                    if(AccessToken.getCurrentAccessToken() != null) {
                        buttonFacebook.setVisibility(View.GONE);
                        skip.setVisibility(View.GONE);
                        exit.setVisibility(View.VISIBLE);
                    } else {
                        buttonFacebook.setVisibility(View.VISIBLE);
                        skip.setVisibility(View.VISIBLE);
                        exit.setVisibility(View.GONE);
                    }
                    ptc.setVisibility(View.VISIBLE);
                } else {
                    buttonFacebook.setVisibility(View.GONE);
                    skip.setVisibility(View.GONE);
                    exit.setVisibility(View.GONE);
                    ptc.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state){}
        });

        TextView privacyTermsCondition = (TextView)findViewById(R.id.term_and_condition);
        // LinkMovementMethod is what lets the ClickableSpans set in
        // initClickableTermsAndConditions receive taps.
        privacyTermsCondition.setMovementMethod(LinkMovementMethod.getInstance());

        TextView skip = (TextView) findViewById(R.id.skip);
        String skip_string = getResources().getString(R.string.salta);
        SpannableString ss = new SpannableString(skip_string);
        // Both spans cover the whole string; for a five-character label they run from 0 to 5.
        ss.setSpan(new UnderlineSpan(), 0, skip_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE), 0, skip_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        skip.setText(ss);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marking the tutorial completed before opening HomeActivity and finishing means
                // Back cannot return to the wizard.
                if (canClickSkip) {
                    canClickSkip = false;
                    H.markTutorialCompleted(getApplicationContext());
                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the
                    // application context rather than from the activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
        });

        TextView exit = (TextView) findViewById(R.id.exit);
        String exit_string = getResources().getString(R.string.close);
        SpannableString se = new SpannableString(exit_string);
        se.setSpan(new UnderlineSpan(), 0, exit_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        se.setSpan(new ForegroundColorSpan(Color.WHITE), 0, exit_string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        exit.setText(se);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close link shares canClickSkip with the skip link, so a tap on either uses
                // up the one allowed tap, and both have the same effect.
                if (canClickSkip) {
                    canClickSkip = false;
                    H.markTutorialCompleted(getApplicationContext());
                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    finish();
                }
            }
        });

        ImageView buttonFacebook = (ImageView) findViewById(R.id.imageButton_ok);

        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {

                        // The token is stored and marked as granted before the server exchange;
                        // AsyncFacebookLogin revokes the grant if that exchange fails.
                        String token = loginResult.getAccessToken().getToken();
                        H.fD("logged in");
                        APIAccessor.INSTANCE.setFacebookToken(token);
                        H.markGrantFacebookAuthorization(getApplicationContext());
                        new AsyncFacebookLogin().execute(token);
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // A failed login revokes the grant; a cancelled login leaves everything as
                        // it was.
                        H.markRevokeFacebookAuthorization(getApplicationContext());
                        hideProgressDialog();
                        H.fD("Exception: " + exception.getMessage());
                    }
                });

        buttonFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The result of this request arrives in onActivityResult.
                LoginManager.getInstance().logInWithReadPermissions(
                        WizardActivity.this,
                        Arrays.asList("user_photos", "email", "user_friends"));
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the callback registered in onCreate never runs.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume(){
        super.onResume();
        canClickTermsAndConditions = true;
        canClickSkip = true;
        canClickFacebook = true;

        // The spans are rebuilt on each resume, after the flags are reset, so the links work again
        // after returning from PrivacyActivity.
        initClickableTermsAndConditions();
    }

    void initClickableTermsAndConditions(){
        // cs and cs2 behave the same but must be separate objects, because setting the same span
        // object a second time moves it instead of adding a second range.
        ClickableSpan cs = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if(canClickTermsAndConditions) {
                    canClickTermsAndConditions = false;
                    Intent i = new Intent(getApplicationContext(), PrivacyActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        };

        ClickableSpan cs2 = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if(canClickTermsAndConditions) {
                    canClickTermsAndConditions = false;
                    Intent i = new Intent(getApplicationContext(), PrivacyActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                }
            }
        };

        TextView TermAndConditionsTextView = (TextView) findViewById(R.id.term_and_condition);
        String text_terms_string = getResources().getString(R.string.privacy_terms_and_conditions);
        SpannableString ss = new SpannableString(text_terms_string);

        String privacy_policy = getResources().getString(R.string.privacy_policy);
        // indexOf finds the first match. For "Read the Privacy Policy" and "Privacy Policy", the
        // start is 9 and the stop is 9 + 14 = 23. Both phrases must occur in the full text, or the
        // start is -1 and setSpan fails.
        int privacyStart = text_terms_string.indexOf(privacy_policy);
        int privacyStop = privacyStart + privacy_policy.length();

        String term_of_use = getResources().getString(R.string.term_of_use);
        int termStart = text_terms_string.indexOf(term_of_use);
        int termStop = termStart + term_of_use.length();

        ss.setSpan(cs, privacyStart, privacyStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE),privacyStart, privacyStop , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(cs2, termStart, termStop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.WHITE),termStart, termStop , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TermAndConditionsTextView.setText(ss);
    }

    @Override
    public void onBackPressed(){
        // Back steps one page backwards; only on the first page does it leave the wizard.
        if(mPager.getCurrentItem() == 0){
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        }
    }

    /**
     * Builds pages on demand; FragmentStatePagerAdapter calls getItem only when a page's fragment
     * does not exist yet.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position){
            WizardFragment fragment = new WizardFragment();
            Bundle args = new Bundle();
            // Our object is just an integer :-P
            args.putInt("position", position);
            // Passing the index as an argument lets the fragment get it back after the fragment is
            // recreated.
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount(){
            return NUM_PAGES;
        }
    }

    /**
     * Exchanges the Facebook token with the server off the main thread. Failures are recorded in
     * the flags and handled in onPostExecute on the UI thread. The returned string is not used.
     */
    protected class AsyncFacebookLogin extends AsyncTask<String, Void, String> {

        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private JSONObject resultObject = null;

        @Override
        protected String doInBackground(String... strings) {
            try {
                resultObject = APIAccessor.INSTANCE.facebookLogin(
                        getApplicationContext(),
                        strings[0]);

            } catch (JSONException e) {
                // A JSON parsing failure is reported to the user the same way as an unreachable
                // server.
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


            // If resultObject is null and neither flag is set, nothing happens and the user stays
            // on the wizard with no message.
            if (resultObject != null) {
                try {
                    // getString throws if unique_id is absent. The user then stays on the wizard,
                    // the tutorial is not marked completed and the server error is shown.
                    H.saveUniqueId(getApplicationContext(), resultObject.getString("unique_id"));
                    H.markGrantFacebookAuthorization(getApplicationContext());

                    hideProgressDialog();
                    H.markTutorialCompleted(getApplicationContext());
                    Intent i = new Intent(getApplicationContext(), HomeActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);
                    WizardActivity.this.finish();
                } catch (JSONException e) {
                    serverNotReachable = true;
                    e.printStackTrace();
                    H.d("problems retrieving unique_id after facebook login");
                }
            }
            // doInBackground sets at most one flag. serverNotReachable can also be set by the
            // unique_id failure above.
            if(connectionIsNotActivated) {
                H.markRevokeFacebookAuthorization(getApplicationContext());
                hideProgressDialog();
                showResponseError();
            }
            if(serverNotReachable) {
                H.markRevokeFacebookAuthorization(getApplicationContext());
                hideProgressDialog();
                showCouldNotContactServer();
            }
        }
    }
}
