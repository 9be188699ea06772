package it.zalvora.pikablink.network;

import android.content.Context;
import android.util.Log;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.utils.H;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/* Questa classe utilizza il pattern Singleton e viene utilizzata per concentrare tutte le chiamate alle APIs del server pikablink
 * Contiene la token di login generata all'interno delle chiamate in modo che in seguito la si possa richiedere tutte le volte che si vuole
 * Utilizza il controllo della connessione con H per provare a verificare lo stato di internet in maniera più sicura.
 */
public class APIAccessor {
	
	// timeout massimo consentito per ogni richiesta singola al server
	private static int TIMEOUT = 5000;
	
	// istanza di se stessa per utilizzo singleton
	public static final APIAccessor INSTANCE = new APIAccessor();
	
	// token del server
	private String token = "";
	
	// token di facebook
	private String facebookToken = "";

	
	// eccezione di connessione in caso non ci sia internet
	public class ConnectionNotAvailableException extends Exception {
	}
	
	
	// VERIFICA la connessione e ritorna in caso di successo i dati necessari per la chiamata
	private JSONObject callAPIWithParameters(List<NameValuePair> parameters,String charset, String APICall,Context context) throws JSONException, ConnectionNotAvailableException {
		// Checked before any request, so callers can tell a missing connection apart from a bad or
		// empty server reply.
		if (!H.isNetworkAvailable(context)) {
			throw new ConnectionNotAvailableException();
		}
		// IO errors are swallowed below, so a failed request yields "" or a partial body; parsing
		// that here throws JSONException instead.
		String result = executeRequestWithParameters(parameters, charset, APICall, context);
		return resultToJSON(result);
	}
	
	// Lancia la chiamata alle API con i dati richiesti
	// ATTENZIONE! NON usare questa funzione separatamente da "callAPIWithParameters"
	private String executeRequestWithParameters(List<NameValuePair> parameters, String charset, String APICall, Context context){
		InputStream content = null;
		String stringResponse = "";

		HttpClient httpClient = new DefaultHttpClient();
		// Only the connection timeout (5000 ms) is set; reading the response has no timeout set
		// here.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(),
				TIMEOUT);

		// Each call posts to base URL + "api/" + call name, e.g. "<base_url>api/lookup".
		HttpPost httpRequest = new HttpPost(getBaseURL(context) + APICall);

		try {
			// Parameters are form-encoded with the given charset: ISO-8859-1 for most calls, UTF-8
			// for login and notify_share.
			httpRequest.setEntity(new UrlEncodedFormEntity(parameters,charset));
			HttpResponse response = httpClient.execute(httpRequest);
			content = response.getEntity().getContent();
			// No charset is given, so the response is decoded with the platform default.
			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";

			// readLine drops line breaks, so lines are joined with no separator; this is harmless
			// for JSON.
			while ((s = buffer.readLine()) != null) {
				stringResponse += s;
			}
		} catch (IOException e) {
			// Returns whatever was read before the failure, possibly "".
			e.printStackTrace();
		}
		// la risposta del login contiene la token, quindi non viene scritta nel log
		H.d("API " + APICall + " - " + ("login".equals(APICall) ? "<omessa>" : stringResponse));
		return stringResponse;
	}

	// Forza la conversione JSON dato HTTP
	private JSONObject resultToJSON(String result) throws JSONException {
		// Throws JSONException on empty text or on text that is not a JSON object.
		return new JSONObject(result);
	}

	// FAIL-SAFE in caso si necessiti momentaneamente della TOKEN e questa risulti vuota
	// Fa una richiesta all'API "login" e salva la TOKEN
	// dipende dalla chiamata API di login
	private void forceLoginToGetToken(Context privateContext) {
		// Any failure is only logged: the token stays "", the calling request goes out with an
		// empty token, and the next getToken tries to log in again.
		try {
			JSONObject resultObject = login(privateContext);
			if (resultObject != null)
				token = resultObject.getString("token");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ConnectionNotAvailableException e) {
			e.printStackTrace();
		}
	}
	
	// API LOOKUP: invia la token e il nome del BLINK che si vuole esaminare
	public JSONObject lookup(Context context, String blinkName) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("blink_name", blinkName));
		return callAPIWithParameters(parameters, HTTP.ISO_8859_1, "lookup",context);
	}
	
	// API LOGIN : invia l'id del dispositivo e la lingua di sistema
	public JSONObject login(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("unique_id", H.getOrGenerateUniqueId(context))); // genera UNIQUE ID
		parameters.add(new BasicNameValuePair("language", H.getSystemLanguage())); // genera la lingua del dispositivo
		Log.d("LINGUA", H.getSystemLanguage());
		// UTF-8 here, unlike most calls.
		return callAPIWithParameters(parameters, HTTP.UTF_8, "login",context);
	}
	
	// API all_known_editors : genera una richiesta che chiede la lista di editori che il server conosce MENTRE si è loggati
	public JSONObject allKnownEditors(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"get_all_known_editors",context);
	}
	
	// API all_friends : genera una richiesta che chiede la lista di amici che il server conosce MENTRE si è loggati
	public JSONObject allFriends(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"all_friends",context);
	}
	
	// API get_home_categories : genera una richiesta che chiede le categorie della home che il server conosce MENTRE si è loggati
	public JSONObject allCategories(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"get_home_categories",context);
	}
	
	// API facebook_login : genera una richiesta che invia i dati di login di facebook sul server
	public JSONObject facebookLogin(Context context, String facebookToken) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		// The facebookToken parameter hides the field; this call does not store it,
		// setFacebookToken does.
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("facebook_token", facebookToken));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"facebook_login",context);
	}
	
	// API register_apns : genera una richiesta che permette di registrare il proprio token google su server notifiche
	public JSONObject registerApns(Context context, String gcmRegistrationId) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		// The GCM registration id goes under the apns_token name, with platform fixed to Android.
		parameters.add(new BasicNameValuePair("apns_token", gcmRegistrationId));
		parameters.add(new BasicNameValuePair("platform", "Android"));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"register_apns",context);
	}

	// API block_editor : genera una richiesta che invia al server la identita di un editore da bloccare. 
	// Si bloccano i suoi blinks.
	public JSONObject blockEditor(Context context, String editor) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("editor_name", editor));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"block_editor",context);
	}
	
	// API unblock_editor : genera una richiesta che invia al server la identita di un editore da sbloccare. 
	// Si sbloccano i suoi blinks.
	public JSONObject unblockEditor(Context context, String editor) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("editor_name", editor));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"unblock_editor",context);
	}
	
	// API block_friend : genera una richiesta che invia al server la identita di un amico da bloccare. 
	// Si bloccano i suoi blinks.
	public JSONObject blockFriend(Context context, String friendId) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("friend_id", friendId));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"block_friend",context);
	}
	
	// API unblock_friend : genera una richiesta che invia al server la identita di un amico da sbloccare. 
	// Si sbloccano i suoi blinks.
	public JSONObject unblockFriend(Context context, String friendId) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("friend_id", friendId));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"unblock_friend",context);
	}
	
	// API block_category : genera una richiesta che invia al server la identita di una categoria da bloccare. 
	// Si bloccano i suoi blinks.
	public JSONObject blockCategory(Context context, String categoryId) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("category_id", categoryId));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"block_category",context);
	}
	
	// API unblock_category : genera una richiesta che invia al server la identita di un categoria da sbloccare. 
	// Si sbloccano i suoi blinks.
	public JSONObject unblockCategory(Context context, String categoryId) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("category_id", categoryId));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"unblock_category",context);
	}
	
	// API notifications : richiesta che ritorna le notifiche del dispositivo
	public JSONObject notifications(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"notifications",context);
	}

	// API set_position : genera una richiesta che manda la posizione geografica attuale del dispositivo al server.
	public JSONObject setPosition(Context context, String latitude, String longitude) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("latitude", latitude));
		parameters.add(new BasicNameValuePair("longitude", longitude));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"set_position",context);
	}
	
	// API get_nearest_blink_for_user : richiesta che ritorna il blink più vicino alla posizione 
	//    dell'utente precedentemente inviata al server 
	public JSONObject getNearestBlinkForUser(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"get_nearest_blink_for_user",context);
	}
	
	// API notify_share : comunica al server la condivisione di un blink con il tipo, il testo e l'immagine condivisi
	public JSONObject notifyShare(Context context, String blink, final String shareType, String shared_text, String shared_image_url) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("blink_name", blink));
		parameters.add(new BasicNameValuePair("share_type", shareType));
		parameters.add(new BasicNameValuePair("shared_text", shared_text));
		parameters.add(new BasicNameValuePair("shared_image_url", shared_image_url));
		// UTF-8 here, so shared text outside Latin-1 is sent intact.
		return callAPIWithParameters(parameters,HTTP.UTF_8,"notify_share",context);
	}
	
	// API get_homepage_carousel : genera una richiesta che recupera una lista di immagini per il carosello della home
	public JSONObject getHomepageCarousel(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"get_homepage_carousel",context);
	}
	
	// API get_home_blink : genera una richiesta che recupera i dati della schermata principale (lista blinks) senza testo da filtrare
	public JSONObject getHomeBlink(Context context) throws ConnectionNotAvailableException, JSONException {
		// A null filter means no filter_text parameter is sent.
		return getHomeBlink(context, null);
	}
	
	// API get_home_blink : genera una richiesta che recupera i dati della schermata principale (lista blinks) con il testo da filtrare
	public JSONObject getHomeBlink(Context context, String filterText) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		// si inviano i parametri per fare il filtraggio
		if (filterText != null && !filterText.isEmpty()) {
			parameters.add(new BasicNameValuePair("filter_text", filterText));
		}
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"get_home_blink",context);
	}
	
	
	// API user_info : invia la token del server e quella di facebook.
	public JSONObject getUserInfo(Context context) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		// Sends "" when no Facebook token has been set.
		parameters.add(new BasicNameValuePair("facebook_token", getFacebookToken()));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"user_info",context);
	}
	
	// API update_user_email : invia al server il nuovo indirizzo email dell'utente.
	public JSONObject updateUserEmail(Context context, String emailAddress) throws ConnectionNotAvailableException, JSONException {
		List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		parameters.add(new BasicNameValuePair("token", getToken(context)));
		parameters.add(new BasicNameValuePair("new_email_address", emailAddress));
		return callAPIWithParameters(parameters,HTTP.ISO_8859_1,"update_user_email",context);
	}
	
	// ritorna l'URL base delle API
	public String getBaseURL(Context context) {
		// "api/" is appended directly, so base_url has to end with a slash.
		return context.getString(R.string.base_url) + "api/";
	}

	// Ritorna la token; nel caso di sua assenza richiede una nuova token al volo.
	public String getToken(Context context) {
		// "" means no token yet. This may run a blocking login request first, so every API call
		// here must run off the main thread.
		if (token.equals("")) {
			// Quando richiedo la token, utilizza il token "login"
			forceLoginToGetToken(context);
		}
		return token;
	}
	
	// Su richiesta fornisci la token in mano alla classe DI ACCESSO
	 public String getRawToken() {
			// Never triggers a login, so it may return "".
			return token;
   }

	/**
	 * Pass "" rather than null to clear it; getToken calls equals on this value.
	 */
	public void setToken(String token) {
		this.token = token;
	}
	
	public void setFacebookToken(String token) {
		this.facebookToken = token;
	}
	
	public String getFacebookToken() {
		return facebookToken;
	}
	
	// Verifica se la token è vuota
	public boolean isFacebookTokenEmpty(){
		// Pass "" rather than null to setFacebookToken, or this check throws.
		return facebookToken.equals("");
	}

}
