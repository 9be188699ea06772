package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.application.PBApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ASINCRONA : Network per richiedere lista di blink da mostrare nell'HOME
public class AsyncGetHomeBlink extends AsyncTask<String, Void, String> {
    private JSONObject resultObject = null;
    private JSONArray resultMessage = null;
    private Context context = null;
	public AsyncGetHomeBlink(Context context) {
		this.context = context;
	}

	// issue asincrona
	@Override
	protected String doInBackground(String... msg) {
	
		try {
			// chiama APIAccessor singleton per contattare home_blink
			resultObject = APIAccessor.INSTANCE.getHomeBlink(context);
			if (resultObject!=null) {
				// legge l'array dei risultati
				resultMessage = resultObject.getJSONArray("result");
			}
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
		// Runs on the main thread after doInBackground, so the broadcast is sent from there.
		if (resultMessage != null) {
			// mando info sul messaggio
			sendMessage(resultMessage);
		}
    }

    // manda il messaggio al sistema broadcast nel caso sia stata eseguita una chiamata con successo.
    private void sendMessage(JSONArray data) {
        // The action name and the "categories_data" key must match the receiver. The data travels
        // through PBApplication, not as an intent extra.
        Intent intent = new Intent("update-home-categories");
        PBApplication pbApplication = (PBApplication) context.getApplicationContext();
        pbApplication.putKeyValue("categories_data", data.toString());
        
        // manda il broadcast al sistema con l'intento come HEADER (temporaneo).
        // chi lo riceve recupera il dato dall'applicazione
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
