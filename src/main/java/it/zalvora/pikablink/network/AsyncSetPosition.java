package it.zalvora.pikablink.network;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a position (params[0], params[1]) to the backend. When a response arrives, it reloads the
 * home blinks.
 */
public class AsyncSetPosition extends AsyncTask<String, Void, String> {

    private JSONObject resultObject = null;
    private Context context = null;

    /**
     * Constructor.
     *
     * @param Context context: the Activity context.
     */
    public AsyncSetPosition(Context context) {
        this.context = context;
    }

    /**
     * Asynchronous task execution, for performing a not blocking request to the backend.
     *
     * @return Object could not be null.
     */
    @Override
    protected String doInBackground(String... params) {
        try {
            // The request is skipped when the stored token is empty. resultObject then stays null
            // and no home refresh follows.
            if(!APIAccessor.INSTANCE.getToken(context).equals("")) {
                resultObject = APIAccessor.INSTANCE.setPosition(context, params[0], params[1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (APIAccessor.ConnectionNotAvailableException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onPostExecute(String result) {
        // The home blinks are refreshed only after a non-null response.
        if (resultObject!=null){
            new AsyncGetHomeBlink(context).execute();
        }
    }
}
