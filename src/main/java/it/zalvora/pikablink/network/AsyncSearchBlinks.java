package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.activities.HomeActivity;
import it.zalvora.pikablink.application.PBApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for performing the request to get the Blinks category from the backend.
 */
public class AsyncSearchBlinks extends AsyncTask<String, Void, String> {

	private JSONObject resultObject = null;
	private JSONArray resultMessage = null;
	private Context context = null;
	private boolean connectionIsNotActivated = false;
	private boolean serverNotReachable = false;

	/**
	 * Constructor.
	 * @param Context context: the Activity context.
	 */
	public AsyncSearchBlinks(Context context){
		this.context = context;
	}

	/**
	 * Asynchronous task execution, for performing a not blocking request to the backend.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			// Only params[0] is used. If "result" is missing or is not an array, a JSONException
			// leaves resultMessage null.
			resultObject = APIAccessor.INSTANCE.getHomeBlink(context, params[0]);
			if (resultObject!=null){
				resultMessage = resultObject.getJSONArray("result");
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
		// The progress dialog is hidden when results arrived, and before the error of a failed
		// request is shown. The cast requires the task to be built with a HomeActivity context.
		// Any other context throws ClassCastException here.
		HomeActivity homeActivity = (HomeActivity) this.context;
		if (resultMessage!=null){
			sendMessage(resultMessage);
			homeActivity.hideProgressDialog();
		}
		if (connectionIsNotActivated) {
			homeActivity.hideProgressDialog();
			homeActivity.showResponseError();
		}
		if (serverNotReachable) {
			homeActivity.hideProgressDialog();
			homeActivity.showCouldNotContactServer();
		}
	}
	
	/**
	 * Stores the results in the application and sends a local broadcast to the other activities.
	 * @param JSONArray jsonArray: the JSONArray object used for updating the Category list.
	 */
	private void sendMessage(JSONArray jsonArray) {
	    Intent intent = new Intent("update-home-categories");
	    PBApplication app = (PBApplication) context.getApplicationContext();
	    // The broadcast carries no extras. Receivers must read "categories_data" from the
	    // application, so the value is stored before the broadcast is sent.
	    app.putKeyValue("categories_data", jsonArray.toString());
	    LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
	}
}
