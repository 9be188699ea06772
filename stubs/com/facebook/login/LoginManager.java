// Stand-in for the Facebook SDK's login. It logs nobody in by itself: it starts the Facebook
// activity (ACTION_LOGIN) for result, and the answer decides. RESULT_OK with an EXTRA_ACCESS_TOKEN
// (and the EXTRA_PERMISSIONS granted) makes that token current and calls onSuccess; RESULT_OK with
// EXTRA_ERROR calls onError; RESULT_CANCELED calls onCancel.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class LoginManager {
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xFB00;

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    ArrayList<String> granted = data.getStringArrayListExtra(EXTRA_PERMISSIONS);
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            granted == null ? new HashSet<String>() : new HashSet<>(granted));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    /**
     * There is no check here that the permissions are read permissions; the Facebook SDK throws a
     * FacebookException when a publish permission is passed.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * Only the token is cleared here; the Facebook SDK's logOut also clears the current Profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
