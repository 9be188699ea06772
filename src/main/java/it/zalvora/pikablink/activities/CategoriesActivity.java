/*
 * Lists categories from the JSON array in the "categories_list" extra as switch rows and sends
 * each toggle to the server. A toggle sets the item's enabled state at once, shows the progress
 * dialog and starts a background block or unblock request keyed by the category id. If that
 * request fails, the item is set back and an error dialog is shown. Either way the progress dialog
 * is hidden and the rows are redrawn. Leaving the screen records the edit through
 * H.setEditedCategories.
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
import it.zalvora.pikablink.adapters.items.CategoryItem;
import it.zalvora.pikablink.adapters.items.PBSwitchItem;
import it.zalvora.pikablink.network.APIAccessor;
import it.zalvora.pikablink.utils.H;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoriesActivity extends SwitchActivity {

	private ListView listView = null;

	@Override
	protected void onDestroy() {
		// Runs on every destroy, including after a back press, so the edited value is written as 1
		// however the screen closes.
		H.setEditedCategories(this, 1);
		super.onDestroy();
	}


	@Override
	public void onBackPressed()
	{
		H.setEditedCategories(this, 1);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
		setContentView(R.layout.activity_categories);
		ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CategoriesActivity.this.finish();
			}
		});
		try {

			// getExtras() must be non-null here. If the extra is not a valid JSON array, the list
			// view is never set up and stays empty.
			JSONArray result = new JSONArray(getIntent().getExtras().getString("categories_list"));
			setDataInListView(result);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}


	private void setDataInListView(JSONArray categories) {
		listView = (ListView)findViewById(R.id.categories_list);



		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Touch scrolling and flinging turn the adapter's listeners off. Any other state,
				// such as idle, turns them back on.
				if(scrollState == SCROLL_STATE_FLING || scrollState == SCROLL_STATE_TOUCH_SCROLL)
					((PBSwitchAdapter)listView.getAdapter()).disableListeners();
				else
					((PBSwitchAdapter)listView.getAdapter()).enableListeners();
			}
		});

		List<PBSwitchItem> list = new LinkedList<>();
		for(int i = 0; i < categories.length(); i++) {
			try {
				JSONObject category = categories.getJSONObject(i);
				// The switch shows the inverse of "blocked", so {"blocked": true} gives a disabled
				// item. An entry missing a field is skipped, and the loop goes on with the rest.
				list.add(new CategoryItem(category.getString("_id"), category.getString("category_name"), !category.getBoolean("blocked")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		PBSwitchAdapter adapter = new PBSwitchAdapter(this, list);
		adapter.sort();
		listView.setAdapter(adapter);
	}

	public void executeBlockCategory(CategoryItem data) {
		this.showProgressDialog();
		// The item takes its new state before the request runs. AsyncBlockCategory sets it back to
		// true if the request fails.
		data.setEnabled(false);
		new AsyncBlockCategory(data).execute(data.getCategoryId());
	}

	public void executeUnblockCategory(CategoryItem data) {
		this.showProgressDialog();
		data.setEnabled(true);
		new AsyncUnblockCategory(data).execute(data.getCategoryId());
	}

	/**
	 * A switch turned on is sent as a block request, and a switch turned off as an unblock
	 * request.
	 */
	@Override
	public void onSwitchEnabled(PBSwitchItem data) {
		this.executeBlockCategory((CategoryItem) data);
	}

	@Override
	public void onSwitchDisabled(PBSwitchItem data) {
		this.executeUnblockCategory((CategoryItem) data);
	}

	private class AsyncUnblockCategory extends AsyncTask<String, Void, String> {

		private CategoryItem data;

		AsyncUnblockCategory(CategoryItem data) {
			this.data = data;
		}

		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;
		@Override
		protected String doInBackground(String... params) {
			try {
				// params[0] is the category id. The response is not read, so only a thrown
				// exception counts as a failure.
				APIAccessor.INSTANCE.unblockCategory(getApplicationContext(), params[0]);
			} catch (JSONException e) {
				this.serverNotReachable = true;
				e.printStackTrace();
			} catch (APIAccessor.ConnectionNotAvailableException e) {
				this.connectionIsNotActivated = true;
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			// The two catch branches exclude each other, so at most one error dialog is shown.
			// Each branch puts the item back to false, its state before the unblock.
			if(this.connectionIsNotActivated) {
				this.data.setEnabled(false);
				showResponseError();
			}
			if(this.serverNotReachable) {
				this.data.setEnabled(false);
				showCouldNotContactServer();
			}
			hideProgressDialog();
			// doNotExecute is set on this item only while invalidateViews redraws the rows, then
			// cleared.
			this.data.setDoNotExecute(true);
			CategoriesActivity.this.listView.invalidateViews();
			this.data.setDoNotExecute(false);
		}
	}

	private class AsyncBlockCategory extends AsyncTask<String, Void, String> {

		private CategoryItem data;

		public AsyncBlockCategory(CategoryItem data) {
			this.data = data;
		}

		private boolean connectionIsNotActivated = false;
		private boolean serverNotReachable = false;
		@Override
		protected String doInBackground(String... params) {
			try {
				APIAccessor.INSTANCE.blockCategory(getApplicationContext(), params[0]);
			} catch (JSONException e) {
				this.serverNotReachable = true;
				e.printStackTrace();
			} catch (APIAccessor.ConnectionNotAvailableException e) {
				this.connectionIsNotActivated = true;
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			if(this.connectionIsNotActivated) {
				this.data.setEnabled(true);
				showResponseError();
			}
			if(this.serverNotReachable) {
				this.data.setEnabled(true);
				showCouldNotContactServer();
			}
			hideProgressDialog();
			this.data.setDoNotExecute(true);
			CategoriesActivity.this.listView.invalidateViews();
			this.data.setDoNotExecute(false);
		}
	}
}
