/*
 * Lists editors from the "editors_list" extra, a JSON array of objects with "name" and
 * "is_blocked", each shown as a switch row through PBSwitchAdapter. A toggle comes back through
 * onSwitchEnabled or onSwitchDisabled, which sets the item's new state right away, shows a
 * progress dialog and runs an AsyncTask that calls APIAccessor with the editor's name. In
 * onPostExecute a failure puts the earlier state back and shows an error; then the dialog is
 * hidden and the rows are redrawn while the item's doNotExecute flag is true. Switch listeners are
 * turned off while the list scrolls.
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
import it.zalvora.pikablink.adapters.items.EditorItem;
import it.zalvora.pikablink.adapters.items.PBSwitchItem;
import it.zalvora.pikablink.network.APIAccessor;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for List of Editors.
 *
 */
public class EditorsActivity extends SwitchActivity {
    /**
     * Assigned in setDataInListView; the AsyncTasks use it to redraw rows after a request.
     */
    private ListView listView = null;
    private List<PBSwitchItem> list = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.gc();

        // Inflate our content
        setContentView(R.layout.activity_editors);

        // Go Back Button Behaviour
        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditorsActivity.this.finish();
            }
        });

        try {
            // If the extra is not a valid JSON array, setDataInListView is skipped, and the list
            // gets neither an adapter nor a scroll listener.
            JSONArray result = new JSONArray(getIntent().getExtras().getString("editors_list"));
            setDataInListView(result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setDataInListView(JSONArray editors) {
        listView = (ListView) findViewById(R.id.editors_list);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Listeners come back on only at SCROLL_STATE_IDLE; during touch scrolling and
                // flinging they stay off.
                if (scrollState == SCROLL_STATE_IDLE) {
                    ((PBSwitchAdapter) listView.getAdapter()).enableListeners();
                } else {
                    ((PBSwitchAdapter) listView.getAdapter()).disableListeners();
                }
            }
        });

        list = new LinkedList<>();
        for (int i = 0; i < editors.length(); i++) {
            try {
                // A bad entry is skipped on its own: one without "is_blocked" is left out and the
                // other entries are still listed.
                JSONObject item = editors.getJSONObject(i);
                String editor = item.getString("name");
                // enabled is the inverse of "is_blocked", so {"name":"x","is_blocked":true} gives
                // a row whose switch is off.
                boolean enabled = !item.getBoolean("is_blocked");
                list.add(new EditorItem(editor, enabled));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        PBSwitchAdapter adapter = new PBSwitchAdapter(this, list);

        listView.setAdapter(adapter);
    }

    public void executeBlockEditor(EditorItem data) {
        showProgressDialog();

        // The item is marked blocked before the request runs; AsyncBlockEditor puts it back to
        // enabled if the request fails.
        data.setEnabled(false);
        // The editor name is the task's only parameter, read back as strings[0].
        new AsyncBlockEditor(data).execute(data.getEditorName());
    }

    public void executeUnblockEditor(EditorItem data) {
        showProgressDialog();
        data.setEnabled(true);
        new AsyncUnblockEditor(data).execute(data.getEditorName());
    }

    /**
     * The adapter reports the state from before the toggle: an enabled (unblocked) editor switched
     * off is blocked, and a disabled one switched on is unblocked.
     */
    @Override
    public void onSwitchEnabled(PBSwitchItem item) {
        executeBlockEditor((EditorItem) item);
    }

    @Override
    public void onSwitchDisabled(PBSwitchItem item) {
        executeUnblockEditor((EditorItem) item);
    }


    /**
     * Async tasks for unblocking a specific Editor thanks to his username.
     * Returns an empty string.
     */
    private class AsyncUnblockEditor extends AsyncTask<String, Void, String> {
        /**
         * Set on the background thread in doInBackground and read in onPostExecute, which
         * AsyncTask runs after doInBackground finishes.
         */
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private EditorItem data;

        AsyncUnblockEditor(EditorItem data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // The call's return value is not used; only its exceptions change the result.
                APIAccessor.INSTANCE.unblockEditor(getApplicationContext(), strings[0]);
            } catch (JSONException e) {
                // A JSONException leads to the could-not-contact-server message, and a
                // ConnectionNotAvailableException leads to the response-error message.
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
            if (connectionIsNotActivated) {
                // A failed unblock puts the item back to disabled, the state it had before
                // executeUnblockEditor.
                data.setEnabled(false);
                EditorsActivity.this.showResponseError();
            }
            if (serverNotReachable) {
                data.setEnabled(false);
                EditorsActivity.this.showCouldNotContactServer();
            }
            EditorsActivity.this.hideProgressDialog();
            // doNotExecute is true only while invalidateViews redraws the rows, and is cleared
            // again right after.
            data.setDoNotExecute(true);
            EditorsActivity.this.listView.invalidateViews();
            data.setDoNotExecute(false);
        }
    }

    /**
     * Async tasks for blocking a specific Editor thanks to his username.
     * Returns an empty string.
     */
    private class AsyncBlockEditor extends AsyncTask<String, Void, String> {
        private boolean connectionIsNotActivated = false;
        private boolean serverNotReachable = false;
        private EditorItem data;

        public AsyncBlockEditor(EditorItem data) {
            this.data = data;
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                APIAccessor.INSTANCE.blockEditor(getApplicationContext(), strings[0]);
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
            if (connectionIsNotActivated) {
                // A failed block puts the item back to enabled, the state it had before
                // executeBlockEditor.
                data.setEnabled(true);
                EditorsActivity.this.showResponseError();
            }
            if (serverNotReachable) {
                data.setEnabled(true);
                EditorsActivity.this.showCouldNotContactServer();

            }
            EditorsActivity.this.hideProgressDialog();
            data.setDoNotExecute(true);
            EditorsActivity.this.listView.invalidateViews();
            data.setDoNotExecute(false);

        }
    }
}
