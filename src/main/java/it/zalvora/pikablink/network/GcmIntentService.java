package it.zalvora.pikablink.network;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.activities.DetailsActivity;
import it.zalvora.pikablink.activities.HomeActivity;
import it.zalvora.pikablink.activities.NotificationsActivity;
import it.zalvora.pikablink.utils.H;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Intent service responsible for handling the GCM notifications received from the backend.
 */
public class GcmIntentService extends IntentService {
	
	/**
	 * Every notification is posted under this one id, so each new post replaces the previous one.
	 */
	public static final int NOTIFICATION_ID = 1;
	private NotificationManager notificationManager;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	/**
	 * The receiving method.
	 * @param Intent intent: the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Bundle of data received ie the notification contents
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// The notifications list is refreshed for every intent this service receives, before the
		// extras are checked, so empty bundles and send errors also trigger it.
		new AsyncNotifications(getApplicationContext()).execute();

		if (!extras.isEmpty()) { 	// has effect of unparcelling Bundle
			// The counter and the new-notification flag change for any non-empty bundle, including
			// send-error messages.
			H.incrementNotificationsCount(this);
			H.setNewNotificationState(this, true);

			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				H.d("NOTIFICATION CONTENT: " + extras.toString());
				//the notification was a success so we broadcast a message about it
				Intent broadcastIntent = new Intent("new-notification");
				LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
				
				String alertString = extras.getString("alert_string");

				if(extras.get("blink")!=null) {
					H.d("============= blink != null");
					//if the notification carries a blink hash, the backend is called for
					//retrieving the relative blink information
					JSONObject blinkInfo = null;
					try {
						// This is a blocking network lookup. It can run here because
						// onHandleIntent executes on the service's worker thread.
						blinkInfo = APIAccessor.INSTANCE.lookup(getApplicationContext(), extras.get("blink").toString());
						if (blinkInfo!=null){
							String blink = null;
							try {
								blink = blinkInfo.getString("blink");
								// getString turns a JSON null into the text "null", which is how a
								// blink missing on the backend is recognised. Otherwise "blink"
								// must be an object for getJSONObject to succeed.
								if (!blink.equals("null")){
									H.d("============= NOT blink.equals null");
									Intent blinkIntent= new Intent(getApplicationContext(), DetailsActivity.class);
									blinkIntent.putExtra("blink", blinkInfo.getJSONObject("blink").toString());
									blinkIntent.putExtra("geo_spatial_info", blinkInfo.getJSONObject("geo_spatial_info").toString());
									blinkIntent.putExtra("origin", "notification");

									// When a blink is found but no alert_string was sent, no
									// system notification is posted. Only the count, the flag and
									// the broadcast change.
									if (alertString==null) {
										//do nothing, no alert_string in the notification
										H.d("============= alert_string == null");
									} else {
										//notify the alert_string, opening the blink details
										H.d("============= alert_string != null");
										int notificationsCount = H.getNotificationsCount(this);
										sendNotification(formatNotificationsCount(notificationsCount), alertString, blinkIntent);
									}
								}
								else {
									H.d("=============  // The following should never happen!!!");
									//the backend returned a null blink for this hash
									Intent errorIntent= new Intent(getApplicationContext(), HomeActivity.class);
									errorIntent.putExtra("blink_search_error", extras.get("blink").toString());
									int notificationsCount = H.getNotificationsCount(this);
									sendNotification(formatNotificationsCount(notificationsCount),getString(R.string.system_notification_from)+(extras.get("sender") != null ? extras.get("sender").toString() : getString(R.string.app_name)), errorIntent);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} catch (APIAccessor.ConnectionNotAvailableException e) {
						e.printStackTrace();
					} catch (JSONException e){
						e.printStackTrace();
					}
				}
				else {
					H.d("============= blink == null");
					// An empty sender is handled the same way as a missing one.
					if (extras.get("sender") != null && !extras.get("sender").toString().equals("")) {
						H.d("============= sender != null and != ''");
						String notificationContentText;
						if (alertString==null)
							notificationContentText = getString(R.string.system_notification_from) + extras.getString("sender");
						else
							notificationContentText = alertString;
						int notificationsCount = H.getNotificationsCount(this);
						// Post the Notification
						sendNotification(formatNotificationsCount(notificationsCount), notificationContentText, new Intent(this, NotificationsActivity.class));
					} else {
						H.d("============= sender == null");
						//no sender, so the application name is shown as sender
						int notificationsCount = H.getNotificationsCount(this);
						sendNotification(formatNotificationsCount(notificationsCount), getString(R.string.system_notification_from) + getString(R.string.app_name), new Intent(this, NotificationsActivity.class));
					}
				}
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(
					messageType)) 
				H.d("GCM notification error: " + extras.toString()); 
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Formats the string which contains the count of notifications received.
	 * @param int numberOfNotification: the count of the notifications.
	 */
	private String formatNotificationsCount(int numberOfNotification){
		// With a count of 1 the singular string is used. With a count of 3 the result is "3"
		// followed by the plural string.
		return (numberOfNotification==1?getString(R.string.system_notification_one):numberOfNotification+getString(R.string.system_notification_many));
	}

	/**
	 * Posts the Notification to the device.
	 * @param String header: the header of the notification.
	 * @param String contentText: the content of the notification.
	 * @param Intent intent: the intent.
	 */
	private void sendNotification(String header, String contentText, Intent intent) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

		// The request code is always 0. Together with the fixed notification id and the updated
		// extras, each tap opens the intent of the latest notification.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder mBuilder =
				new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.application_icon)
		.setContentTitle(header)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText))
		.setDefaults(Notification.DEFAULT_LIGHTS| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND)
		.setOnlyAlertOnce(true)
		.setAutoCancel(true)
		.setContentText(contentText);

		mBuilder.setContentIntent(contentIntent);
		// The header shows the running count because this replaces any earlier notification with
		// the same id.
		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}
}
