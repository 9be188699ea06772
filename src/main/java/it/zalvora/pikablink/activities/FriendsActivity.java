/*
 * Shows the user's friends as a list of switches built from a JSON array passed in the launching
 * intent, and blocks or unblocks a friend through background API calls. Toggling a switch reaches
 * onSwitchEnabled or onSwitchDisabled, which set the item's new state at once, show a progress
 * dialog and start an AsyncTask. If the call fails, the task puts the old state back and shows an
 * error. In every case it hides the dialog and redraws the list. The adapter's listeners are
 * enabled only while the list is idle.
 */
package it.zalvora.pikablink.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.adapters.PBSwitchAdapter;
import it.zalvora.pikablink.adapters.items.FriendItem;
import it.zalvora.pikablink.adapters.items.PBSwitchItem;
import it.zalvora.pikablink.network.APIAccessor;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends SwitchActivity {
    /**
     * Assigned in setDataInListView and read by both tasks' onPostExecute. It stays null if the
     * intent extra fails to parse, because setDataInListView is then never called.
     */
    private ListView listView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        try {
            // The extra must be a JSON array string. If it is malformed, the error is only logged
            // and no adapter is set.
            final JSONArray result = new JSONArray(getIntent().getExtras().getString("friends_list"));
            setDataInListView(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setDataInListView(JSONArray friends) {
        listView = (ListView) findViewById(R.id.friends_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any non-idle state, whether touch scrolling or a fling, turns the adapter's
                // listeners off until scrolling stops.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ((PBSwitchAdapter) listView.getAdapter()).enableListeners();
                } else {
                    ((PBSwitchAdapter) listView.getAdapter()).disableListeners();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        List<PBSwitchItem> list = new LinkedList<>();

        // Each element needs "_id", "name" and "blocked". An element missing any of them is logged
        // and skipped, so the list can be shorter than the array.
        for (int i = 0; i < friends.length(); i++) {
            try {
                final JSONObject item = friends.getJSONObject(i);
                // The switch starts on when the friend is not blocked: "blocked": true gives
                // enabled false.
                list.add(new FriendItem(item.getString("_id"), item.getString("name"), !item.getBoolean("blocked")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PBSwitchAdapter adapter = new PBSwitchAdapter(this, list);
        // Sorted once, before the adapter is attached.
        adapter.sort();

        listView.setAdapter(adapter);
    }

    public void executeBlockFriend(FriendItem data) {
        showProgressDialog();
        // The state is set before the request; AsyncBlockFriend sets it back to true if the call
        // fails.
        data.setEnabled(false);

        new AsyncBlockFriend(data).execute(data.getUserId());
    }

    public void executeUnblockFriend(FriendItem data) {
        showProgressDialog();
        // The reverse of executeBlockFriend: the state is set to true now and reset to false by
        // AsyncUnblockFriend on failure.
        data.setEnabled(true);

        new AsyncUnblockFriend(data).execute(data.getUserId());
    }

    @Override
    public void onSwitchEnabled(PBSwitchItem item) {
        // Turning the switch on sends a block request for that friend, and turning it off sends an
        // unblock.
        executeBlockFriend((FriendItem) item);
    }

    @Override
    public void onSwitchDisabled(PBSwitchItem item) {
        executeUnblockFriend((FriendItem) item);
    }

    private class AsyncUnblockFriend extends AsyncTask<String, Void, String> {
        private FriendItem data;
        /**
         * Both flags are written in doInBackground and read in onPostExecute, which runs on the
         * main thread after the background call returns.
         */
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;

        AsyncUnblockFriend(FriendItem data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                APIAccessor.INSTANCE.unblockFriend(getApplicationContext(), strings[0]);
            } catch (JSONException e) {
                serverNotReachable = true;
                e.printStackTrace();
            } catch (APIAccessor.ConnectionNotAvailableException e) {
                connectionIsNotActivated = true;
                e.printStackTrace();
            }
            // The return value is unused; the outcome is carried only by the two flags.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            // Both failure kinds restore false, the state from before executeUnblockFriend changed
            // it; only the error message differs.
            if (connectionIsNotActivated) {
                data.setEnabled(false);
                showResponseError();
            }

            if (serverNotReachable) {
                data.setEnabled(false);
                showCouldNotContactServer();
            }

            hideProgressDialog();

            // Redraw the rows without triggering the switch callbacks again
            data.setDoNotExecute(true);
            listView.invalidateViews();
            // Clearing the flag after the redraw lets later user toggles on this row reach the
            // callbacks again.
            data.setDoNotExecute(false);
        }
    }

    private class AsyncBlockFriend extends AsyncTask<String, Void, String> {
        private FriendItem data;
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;

        public AsyncBlockFriend(FriendItem data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                APIAccessor.INSTANCE.blockFriend(getApplicationContext(), strings[0]);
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
            // Mirrors AsyncUnblockFriend: a failed block puts the item back to enabled.
            if (connectionIsNotActivated) {
                data.setEnabled(true);
                showResponseError();
            }

            if (serverNotReachable) {
                data.setEnabled(true);
                showCouldNotContactServer();
            }

            hideProgressDialog();

            // Redraw the rows without triggering the switch callbacks again
            data.setDoNotExecute(true);
            listView.invalidateViews();
            data.setDoNotExecute(false);
        }
    }
}
