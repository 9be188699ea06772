package it.zalvora.pikablink.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import it.zalvora.pikablink.utils.H;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// ASINCRONA : Network per richiedere la lista di notifiche
public class AsyncNotifications extends AsyncTask<String, Void, String> {
    private JSONObject resultObject = null;
    private Context context = null;
	public AsyncNotifications(Context context) {
		this.context = context;
	}

	// issue asincrona
	@Override
	protected String doInBackground(String... msg) {
	
		try {
			// chiama APIAccessor singleton per contattare le notifiche
			resultObject = APIAccessor.INSTANCE.notifications(context);
			if (resultObject!=null) {
				try {
					// getString returns the array as its JSON text, so an empty list reads exactly
					// "[]".
					H.d(resultObject.getString("notifications"));
					// se ci sono nuove notifiche
					if(!resultObject.getString("notifications").equals("[]")){
						// recupero l'array notifiche tornato da network
						JSONArray oldNotifications = resultObject.getJSONArray("notifications");
						// salvo i cont per i badges
						H.saveBadgeCount(context, oldNotifications.length()+H.getBadgeCount(context));
						// recupero le notifiche salvate e controllo se null
						JSONArray currentNotifications = H.getNotificationsAsJSONArray(context);
						if (currentNotifications != null) {
							// "concateno" le notifiche nuove con quelle passate: di fatto aggiungo partendo dalla 0 le notifiche vecchie alle nuove
							for (int i = 0; i < currentNotifications.length(); i++) {
								oldNotifications.put(currentNotifications.getJSONObject(i));
							}
						}
						// aggiungo le notifiche FINALMENTE
						H.saveNotificationsAsJSONArray(context, oldNotifications);
					}
				} catch (JSONException e) {
					// If this fails after the badge save, the count stays raised while the list is
					// not saved.
					e.printStackTrace();
				}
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
		// invio il messaggio ai broadcasts = update-badges e update-notifications
		sendMessage();
    }

    // manda i messaggi al sistema broadcast al termine della chiamata.
    private void sendMessage() {
        Intent intent = new Intent("update-badges");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        intent = new Intent("update-notifications");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
