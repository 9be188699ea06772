package it.zalvora.pikablink.network;

import android.content.Context;
import android.os.AsyncTask;

import it.zalvora.pikablink.utils.H;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task for performing the request to notify to the backend
 * that a certain blink was shared by the current user into a certain channel.
 */
public class AsyncNotifyShare extends AsyncTask<String, Void, String> {

	private JSONObject resultObject = null;
	private Context context = null;

	/**
	 * Constructor.
	 * @param Context context: the Activity context.
	 */
	public AsyncNotifyShare(Context context){
		this.context = context;
	}

	/**
	 * Asynchronous task execution, for performing a not blocking request to the backend.
	 * @return Object could not be null.
	 */
	@Override
	protected String doInBackground(String... params) {
		try {
			// params must hold at least four strings; with fewer, reading params[3] throws on the
			// background thread. The response is stored but never read afterwards.
			resultObject = APIAccessor.INSTANCE.notifyShare(context, params[0], params[1], params[2], params[3]);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (APIAccessor.ConnectionNotAvailableException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	@Override
	protected void onPostExecute(String result) {
		// Runs whether or not the request succeeded, because the exceptions above are only
		// printed.
		H.setNotificationSourceFeedback(context, true);
	}
}
