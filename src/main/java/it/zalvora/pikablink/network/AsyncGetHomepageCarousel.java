package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.application.PBApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ASINCRONA : Network per richiedere la lista di immagini per il carosello della home
public class AsyncGetHomepageCarousel extends AsyncTask<String, Void, String> {
    private JSONObject resultObject = null;
    private JSONArray resultMessage = null;
    private Context context = null;
	public AsyncGetHomepageCarousel(Context context) {
		this.context = context;
	}

	// issue asincrona
	@Override
	protected String doInBackground(String... msg) {
	
		try {
			// chiama APIAccessor singleton per contattare il carosello
			resultObject = APIAccessor.INSTANCE.getHomepageCarousel(context);
			// getString returns an array as its JSON text, so an empty array reads "[]". Only an
			// empty-string value is skipped here, which would otherwise fail getJSONArray.
			if (resultObject!=null && !resultObject.getString("carouselImage").equals("")) {
				resultMessage = resultObject.getJSONArray("carouselImage");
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
		// Nothing is broadcast on any failure, so receivers keep the carousel they already had.
		if (resultMessage != null) {
			// mando info sul messaggio
			sendMessage(resultMessage);
		}
    }

    // manda il messaggio al sistema broadcast nel caso sia stata eseguita una chiamata con successo.
    private void sendMessage(JSONArray data) {
        // The action name and the "carousel_data" key must match the receiver, which reads the
        // latest stored value from PBApplication.
        Intent intent = new Intent("update-carousel");
        PBApplication pbApplication = (PBApplication) context.getApplicationContext();
        pbApplication.putKeyValue("carousel_data", data.toString());
        
        // manda il broadcast al sistema con l'intento come HEADER (temporaneo).
        // chi lo riceve recupera il dato dall'applicazione
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
