package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.activities.DetailsActivity;
import it.zalvora.pikablink.application.PBApplication;

import org.json.JSONException;
import org.json.JSONObject;

// ASINCRONA : Network che controlla un LOOKUP a un Blink
public class AsyncLookup extends AsyncTask<String, Void, String> {
	
	// codici emessi nel caso di errore dal LOOKUP
	public static final int BLINK_NOT_FOUND = 0;
	/**
	 * Sent as decimal text under "lookup_error", e.g. COULD_NOT_CONTACT_SERVER becomes "2".
	 */
	public static final int CONNECTION_NOT_ACTIVE = 1;
	public static final int COULD_NOT_CONTACT_SERVER = 2;
	
	private JSONObject resultObject = null;
	private Context context = null;
	private String blinkName = "";
	private boolean connectionIsNotActivated = false;
	private boolean serverNotReachable = false;

	public AsyncLookup(Context context) {
		this.context = context;
	}

	// issue asincrona
	@Override
	protected String doInBackground(String... nameHolder) {
		// Requires at least one argument. Removes every whitespace character, e.g. " my blink"
		// becomes "myblink".
		blinkName = nameHolder[0].replaceAll("\\s",""); // toglie eventuali spazi
		
		try {
			// richiede API networking al server (Lookup)
			resultObject = APIAccessor.INSTANCE.lookup(context, blinkName);
		} catch (JSONException e) { // eccezione se ho un problema con il server ma la connessione mobile funziona
			// Also reached when the request itself failed, because the empty reply fails to parse.
			serverNotReachable = true;
			e.printStackTrace();
		} catch (APIAccessor.ConnectionNotAvailableException e) { // se la connessione non esiste
			connectionIsNotActivated = true;
			e.printStackTrace();
		}
		
		return "";
	}

	// finita la asincrona
    @Override
    protected void onPostExecute(String result) {
    	// controlla se il server ha risposto
		if (resultObject != null) {
			try {
				// se nessuna risposta dal lookup:
				if (resultObject.getString("blink").equals("null")) {
					// BLINK non trovato
					// INVIATO IL BLINK NOT FOUND ESCAPE
					sendMessage(BLINK_NOT_FOUND, blinkName);
				} else { // ... Altrimenti
					// lancia il DetailsActivity
				    Intent detailsIntent = new Intent(context, DetailsActivity.class);
					// passa i dati del blink al DetailsActivity
				    detailsIntent.putExtra("blink", resultObject.getJSONObject("blink").toString());
				    detailsIntent.putExtra("geo_spatial_info", resultObject.getJSONObject("geo_spatial_info").toString());
			        // Required because the context may not be an Activity, and starting an
			        // activity from such a context needs a new task.
			        detailsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        // avvia la DetailsActivity
			        context.startActivity(detailsIntent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
    	
	 	// Only one catch can run, so at most one of these errors is sent, and resultObject is null
	 	// whenever either is set.
	 	if(connectionIsNotActivated)
	 		sendMessage(CONNECTION_NOT_ACTIVE, "");
	 	
	 	if(serverNotReachable)
	 		sendMessage(COULD_NOT_CONTACT_SERVER, "");
    }
    
    // manda il messaggio al sistema broadcast nel caso di errore.
    private void sendMessage(int error, String blinkName) {
        Intent intent = new Intent("error-lookup-home");
        PBApplication pbApplication = (PBApplication) context.getApplicationContext();
        pbApplication.putKeyValue("lookup_error", "" + error);
        pbApplication.putKeyValue("blink_name", blinkName);
        
        // manda il broadcast al sistema con l'intento come HEADER (temporaneo).
        // chi lo riceve recupera il dato dall'applicazione
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
