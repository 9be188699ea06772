package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.application.PBApplication;

import org.json.JSONException;
import org.json.JSONObject;

// ASINCRONA : Network per richiedere il nearest Blink da mostrare nell'HOME
public class AsyncGetNearestBlinkForUser extends AsyncTask<String, Void, String> {
    private JSONObject resultObject = null;
    private Context context = null;
	public AsyncGetNearestBlinkForUser(Context context) {
		this.context = context;
	}
	
	// issue asincrona
	@Override
	protected String doInBackground(String... msg) {
		try {
			// chiama APIAccessor singleton per contattare il nearest blink
			resultObject = APIAccessor.INSTANCE.getNearestBlinkForUser(context);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (APIAccessor.ConnectionNotAvailableException e) {
			e.printStackTrace();
		}
		
		return "";
	}

	// finita la asincrona
    @Override
    protected void onPostExecute(String result) {
		// Null only when the call threw; in that case receivers get no update.
		if (resultObject != null) {
			// mando info sul messaggio
			sendMessage(resultObject);
		}
    }

    // manda il messaggio al sistema broadcast nel caso sia stata eseguita una chiamata con successo.
    private void sendMessage(JSONObject data) {
        // The action name and the "home_data" key must match the receiver, which reads the stored
        // text back from PBApplication.
        Intent intent = new Intent("update-home");
        PBApplication pbApplication = (PBApplication) context.getApplicationContext();
        pbApplication.putKeyValue("home_data", data.toString());
        
        // manda il broadcast al sistema con l'intento come HEADER (temporaneo).
        // chi lo riceve recupera il dato dall'applicazione
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
