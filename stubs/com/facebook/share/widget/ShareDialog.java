// Stand-in for the Facebook SDK's share dialog: show starts the Facebook activity (ACTION_SHARE,
// with the link under EXTRA_LINK) for result; RESULT_OK calls onSuccess, RESULT_OK with
// EXTRA_ERROR calls onError, RESULT_CANCELED calls onCancel.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_LINK = "link";
    public static final String EXTRA_ERROR = "error";
    public static final int REQUEST_CODE = 0xFB01;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * This always starts the activity; the Facebook SDK picks between its native app and a web
     * dialog, depending on what is installed.
     */
    public void show(ShareLinkContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_LINK, content.getContentUrl().toString());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManager.Impl) callbackManager).register(REQUEST_CODE, new CallbackManager.ResultHandler() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK) {
                    callback.onCancel();
                } else if (data != null && data.getStringExtra(EXTRA_ERROR) != null) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result());
                }
            }
        });
    }
}
