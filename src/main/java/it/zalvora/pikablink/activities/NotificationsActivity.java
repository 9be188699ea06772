/*
 * Shows the stored notifications in a list, keeps that list current while the screen is visible,
 * and writes it back to storage on pause. onCreate starts an AsyncNotifications task, saves zero
 * badge and notification counts, and builds the list from the JSON array H returns. Between
 * onResume and onPause, "update-notifications" broadcasts rebuild the list and "invalidate-views"
 * broadcasts redraw it. Tapping a row marks it read, then shows a dialog, opens
 * TextNotificationActivity, or runs AsyncLookup to open DetailsActivity. A long press offers
 * deletion, and a one-second Handler loop redraws the list while canSchedule is true.
 */
package it.zalvora.pikablink.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.network.AsyncNotifications;
import it.zalvora.pikablink.utils.H;
import it.zalvora.pikablink.utils.NotificationsAdapter;
import it.zalvora.pikablink.utils.NotificationsData;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {

    /**
     * Cleared when an AsyncLookup starts and set again in its onPostExecute, so taps made while a
     * lookup runs start no second one.
     */
    private boolean canQueryForNewBlink = true;
    /**
     * Stays null until setDataInListView runs, which needs a stored array, so the receivers,
     * onPause and the redraw loop check it first.
     */
    private ListView listView = null;
    /**
     * Each rebuild replaces this with a new LinkedList, which the adapter wraps and the delete
     * dialog removes from.
     */
    private List<NotificationsData> list = null;

    /**
     * Each update broadcast replaces the list and adapter with the array currently in storage.
     */
    private BroadcastReceiver notificationsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotificationFromStorage();
        }
    };

    private BroadcastReceiver invalidateViewsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The list is set only once notifications were stored.
            if (listView != null) {
                listView.invalidateViews();
            }
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts a background fetch before the layout is set; the list itself is filled from
        // storage at the end of onCreate.
        new AsyncNotifications(this.getApplicationContext()).execute();

        setContentView(R.layout.activity_notifications);

        H.saveBadgeCount(this, 0);
        H.setNewNotificationState(this, false);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                executeFinishActivity();
            }
        });

        H.saveNotificationsCount(this, 0);

        // Does nothing to the list when storage returns no array, which leaves listView null.
        updateNotificationFromStorage();
    }

    /**
     * Each call creates a new Handler and stores it in mHandler, which the runnable reuses to
     * repost itself.
     */
    public void useHandler() {
        if (canSchedule) {
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    @Override
    public void onResume() {
        super.onResume(); // Always call the superclass method first

        // Register the notification update and view invalidation receivers.
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationsReceiver,
                new IntentFilter("update-notifications"));
        LocalBroadcastManager.getInstance(this).registerReceiver(invalidateViewsReceiver,
                new IntentFilter("invalidate-views"));
        // Hides a progress dialog that may still be showing after this activity opened
        // TextNotificationActivity or started a lookup.
        hideProgressDialog();
        // The flag must be set before useHandler, which posts only while it is true.
        canSchedule = true;
        useHandler();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The runnable reposts only while this flag is true, so the redraw loop stops at its next
        // run.
        canSchedule = false;
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(invalidateViewsReceiver);

        // Joins every adapter item's serialized form with commas inside brackets, so items A and B
        // give "[A,B]" and an empty adapter gives "[]". This stores read flags and deletions made
        // while the screen was visible.
        if (listView != null) {
            NotificationsAdapter adapter = ((NotificationsAdapter) listView.getAdapter());
            String newDataToStore = "";
            for (int i = 0; i < adapter.getCount(); i++) {
                if (i == 0) {
                    newDataToStore += adapter.getItem(i).serialize();
                } else {
                    newDataToStore += "," + adapter.getItem(i).serialize();
                }
            }
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray("[" + newDataToStore + "]");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            H.saveNotificationsAsJSONArray(this, jsonArray);
        }
    }


    /**
     * The badge count is saved as zero whether or not an array was found.
     */
    private void updateNotificationFromStorage() {
        JSONArray jsonArray = H.getNotificationsAsJSONArray(this);
        if (jsonArray != null) {
            setDataInListView(jsonArray);
        }
        H.saveBadgeCount(this, 0);
    }

    /**
     * Each call looks up the list view again, replaces the backing list and both listeners, and
     * installs a new adapter.
     */
    private void setDataInListView(JSONArray notifications) {

        listView = (ListView) findViewById(R.id.notifications_list);
        list = new LinkedList<NotificationsData>();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NotificationsData data = (NotificationsData) parent.getItemAtPosition(position);

                // Only the first tap changes the flag; the redraw shows the change, and onPause
                // stores it.
                if (!data.getRead()) {
                    data.setRead(true);
                    listView.invalidateViews();
                }

                // A blink name that is empty or the text "null" means no blink. With the fixed
                // placeholder background, an empty editor gives a system dialog and any other
                // editor gives a dialog naming it; any other background opens
                // TextNotificationActivity with the serialized row.
                if (data.getBlinkName().equals("") || data.getBlinkName().equals("null")) {
                    if (data.getBackgroundImage().equals("http://placehold.it/128x128.jpg")) {
                        if (data.getEditor().equals("")) {
                            showPikaBlinkSystemNotification(data.getCreatedAt(), data.getText());
                        } else {
                            showNoBlinkNotificationInfo(data.getEditor(), data.getCreatedAt(), data.getText());
                        }
                        // i do not start a new activity text => facebook, text => text, etc
                    } else {
                        // onResume hides this dialog again when the user comes back.
                        showProgressDialog();
                        Intent intent = new Intent(getApplicationContext(), TextNotificationActivity.class);
                        intent.putExtra("notification_data", data.serialize());
                        startActivity(intent);
                    }
                } else {
                    // Ignores further taps on blink rows while a lookup is running.
                    if (canQueryForNewBlink) {
                        canQueryForNewBlink = false;
                        showProgressDialog();
                        new AsyncLookup().execute(data.getBlinkName());
                    }
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, final View view, final int pos, long id) {
                showRemoveDialog((NotificationsData) parent.getItemAtPosition(pos));
                return true;
            }
        });

        // Each item needs all eight keys in a readable form. An item that throws JSONException is
        // logged and skipped, so the remaining items still load.
        for (int i = 0; i < notifications.length(); i++) {
            JSONObject item = null;
            try {
                item = notifications.getJSONObject(i);
                String createdAt = item.getString("created_at");
                boolean read = item.getBoolean("read");
                String editor = item.getString("editor");
                String text = item.getString("text");
                String blinkName = item.getString("blink_name");
                String previewImage = item.getString("preview_image");
                String backgroundImage = item.getString("background_image");
                String facebook_user_flag = item.getString("facebook_user_flag");

                list.add(new NotificationsData(createdAt, read, editor, text, blinkName, previewImage, backgroundImage, facebook_user_flag));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The adapter wraps the list directly, so removing from the list and then invalidating
        // views updates the screen.
        NotificationsAdapter adapter = new NotificationsAdapter(this, R.layout.notification_row,
                list);
        listView.setAdapter(adapter);
        listView.invalidateViews();
    }

    private void showRemoveDialog(final NotificationsData data) {
        // The dialog is built only when isShowing() returns true.
        if (isShowing()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.CustomAlertDialogStyle));
            alertDialogBuilder.setTitle(R.string.title_confirm_delete_notofication);
            alertDialogBuilder
                    .setMessage(R.string.confirm_delete_notofication)
                    .setCancelable(false)
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            }
                    )
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Removes the shared-preferences entry keyed by this row's
                                    // preview image before dropping the row.
                                    H.removeFileFromSharedPreferences(getApplicationContext(), data.getPreviewImage());
                                    // Removes the long-pressed entry itself: an update may have
                                    // rebuilt the list since, so its position can be stale.
                                    NotificationsActivity.this.list.remove(data);
                                    listView.invalidateViews();
                                }
                            });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }


    @Override
    public void onBackPressed() {
        executeFinishActivity();
    }

    /**
     * Both the back button and the system back action open HomeActivity and then finish this
     * activity.
     */
    private void executeFinishActivity() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Looks up one blink name off the UI thread. A JSONException sets serverNotReachable and a
     * ConnectionNotAvailableException sets connectionIsNotActivated, and onPostExecute reads these
     * fields on the UI thread.
     */
    private class AsyncLookup extends AsyncTask<String, Void, String> {
        private JSONObject resultObject = null;
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private String blinkName = "";

        @Override
        protected String doInBackground(String... strings) {
            blinkName = strings[0];
            try {
                resultObject = APIAccessor.INSTANCE.lookup(NotificationsActivity.this.getApplicationContext(), blinkName);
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

                    // When the "blink" value reads as "null", the blink is not found. Otherwise
                    // both objects go to DetailsActivity as JSON strings, and a missing key is
                    // only logged.
                    if (resultObject.getString("blink").equals("null")) {
                        showBlinkNotFound(blinkName);
                    } else {
                        Intent intent = new Intent(getApplicationContext(), DetailsActivity.class);
                        intent.putExtra("blink", resultObject.getJSONObject("blink").toString());
                        intent.putExtra("geo_spatial_info", resultObject.getJSONObject("geo_spatial_info").toString());
                        startActivity(intent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (connectionIsNotActivated) {
                showResponseError();
            }
            if (serverNotReachable) {
                showCouldNotContactServer();
            }

            // Runs after every outcome, so taps work again and the dialog closes even after an
            // error.
            canQueryForNewBlink = true;
            hideProgressDialog();
        }
    }

    /**
     * Set by useHandler before the runnable's first post; the runnable reposts through it.
     */
    private Handler mHandler;
    private boolean canSchedule = true;
    /**
     * Redraws the list once a second while canSchedule stays true.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (listView != null) {
                listView.invalidateViews();
            }
            if (canSchedule)
                mHandler.postDelayed(this, 1000);
        }
    };
}
