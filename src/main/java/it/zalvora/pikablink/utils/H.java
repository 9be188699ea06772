/*
 * Gathers static helpers shared across the app, most of which read or write one key in the private
 * SharedPreferences file named by PREFERENCES; each writer calls commit, so the value is on disk
 * before the method returns. Other helpers check connectivity, save and load bitmap files, format
 * dates and words, set up the ImageLoader singleton and refresh a badge view from the stored badge
 * count. Sharing runs in two steps: shareWith loads the image through ImageLoader and writes it as
 * a JPEG to external storage, then shareWithFilteredApplications shows a chooser whose entries
 * either start the picked app or post a link through the Facebook SDK's ShareDialog. ImageLoader
 * must be initialised, as imageLoaderDefaultSettings does, before shareWith loads through it.
 */
package it.zalvora.pikablink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.activities.BaseActivity;
import it.zalvora.pikablink.application.PBApplication;
import it.zalvora.pikablink.network.AsyncNotifyShare;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom static methods.
 */
public class H {

    /**
     * Default sharePackage value in the chooser's click handler; it is replaced by the picked
     * package name for the "twitter" and Facebook entries.
     */
    public static final String SHARE_TYPE_ANDROID_NO_FEEDBACK_PACKAGE = "it.zalvora.android.no.feedback.package";
    /**
     * Request code passed to startActivityForResult when a "twitter" entry is picked, so the
     * calling activity can tell that result apart from others.
     */
    public static final int TWITTER_REQUEST_CODE = 42;
    public static final int TWITTER_LENGTH_IMG_IN_CHARS = 24;

    // SharedPreferences constants
    private static final String PREFERENCES = "PikaBlink";

    /**
     * Name of the app-private directory that saveToInternalStorageFromBitmap writes into, not a
     * preferences key like the constants below it.
     */
    private static final String IMAGES = "images";
    /**
     * NOTIFICATIONS holds one JSON array string, NEW_NOTIFICATION and NOTIFICATION_SOURCE_FEEDBACK
     * hold booleans, and BADGES and NOTIFICATION_COUNT hold two separate int counters.
     */
    private static final String NOTIFICATIONS = "notifications";
    private static final String NEW_NOTIFICATION = "new_notification";
    private static final String NOTIFICATION_SOURCE_FEEDBACK = "notification_source_feedback";
    private static final String BADGES = "badges";
    private static final String NOTIFICATION_COUNT = "notification_count";

    /**
     * Together these let canShowZeroKmBlinkPopUp remember the name and the time of the last pop-up
     * it allowed.
     */
    private static final String ZERO_KM_BLINK_NAME = "zero_km_blink_name";
    private static final String ZERO_KM_BLINK_LAST_CHECK = "zero_km_blink_last_check";

    private static final String DEVICE_UNIQUE_ID = "device_unique_id";

    /**
     * The registration id is stored next to the version code it was saved under, so
     * getGcmRegistrationId can discard it once the app version changes.
     */
    private static final String GCM_REGISTRATION_ID = "gcm_registration_id";
    private static final String APP_VERSION_GCM_ID = "app_version_gcm_id";

    /**
     * AUTHORIZED, UNAUTHORIZED and COMPLETED are stored values; TUTORIAL and FACEBOOK are the keys
     * they are stored under.
     */
    private static final String UNAUTHORIZED = "unauthorized";
    private static final String AUTHORIZED = "authorized";
    private static final String TUTORIAL = "tutorial";
    private static final String COMPLETED = "completed";
    private static final String FACEBOOK = "facebook";

    private static final String ARE_CATEGORIES_EDITED = "categories_edited";

    // Log messages prefix
    public static void d(String msg){
        // Both d and fD log under the same PIKABLINK tag, so a single logcat filter shows every
        // message from either.
        Log.d("PIKABLINK", msg);
    }

    // Facebook-related log messages prefix
    public static void fD(String msg){
        Log.d("PIKABLINK", "FACEBOOK: " + msg);
    }

    // ---------------  app start methods -----------------------------------------------------------------------------------------------------------------------------------------

    public static boolean wasTutorialCompleted(Context ctx){
        // Any non-empty stored value counts as completed; a key that was never written reads as
        // the default and gives false.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String completed = prefs.getString(TUTORIAL, "");
        return !completed.equals("");
    }

    /**
     * Returns an int flag rather than a boolean; both UNAUTHORIZED, written by
     * markRevokeFacebookAuthorization, and a key that was never written give 0.
     */
    public static int wasFacebookLoginAuthorized(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String completed = prefs.getString(FACEBOOK, "");

        // 1: facebook auth has been granted | 0: otherwise
        return completed.equals(AUTHORIZED) ? 1 : 0;
    }

    public static void markTutorialCompleted(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(TUTORIAL, COMPLETED);
        // commit writes synchronously, so a read made right after this call already sees the new
        // value.
        edit.commit();
    }

    public static void markGrantFacebookAuthorization(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(FACEBOOK, AUTHORIZED);
        edit.commit();
    }

    /**
     * Writes UNAUTHORIZED instead of removing the key; wasFacebookLoginAuthorized treats both
     * cases alike.
     */
    public static void markRevokeFacebookAuthorization(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(FACEBOOK, UNAUTHORIZED);
        edit.commit();
    }

    // ---------------  other methods -----------------------------------------------------------------------------------------------------------------------------------------


    // Method used to check if network connection is available
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so the null check
        // must come first; the network must then report both connected and available.
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable();
    }

    // used to save internal images from bitmap
    public static String saveToInternalStorageFromBitmap(Bitmap bitmapImage, Context ctx){
        // Writes the bitmap as lossless PNG, where the quality argument is ignored, into the
        // private "images" directory under a random UUID file name so saves never overwrite one
        // another. The returned absolute path is what bitmapFromStorage and
        // removeFileFromSharedPreferences later take.
        ContextWrapper cw = new ContextWrapper(ctx);
        File directory = cw.getDir(IMAGES, Context.MODE_PRIVATE);
        File mypath=new File(directory, UUID.randomUUID().toString());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmapImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even when writing threw, so callers cannot tell from the result
        // alone whether the file exists.
        return mypath.getAbsoluteFile().toString();
    }

    /**
     * Deletes the file at the given path, such as one returned by saveToInternalStorageFromBitmap;
     * the result of delete is ignored, so a missing file passes silently.
     */
    public static void removeFileFromSharedPreferences(Context ctx, String fileName) {
        File fileObj = new File(fileName);
        fileObj.delete();
    }

    /**
     * Returns null when the file cannot be opened, as FileNotFoundException is an IOException and
     * is caught, and also when BitmapFactory cannot decode the stream.
     */
    public static Bitmap bitmapFromStorage(String path) {
        Bitmap b = null;
        try {
            File f=new File(path);
            FileInputStream in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    /**
     * Stores the whole array as a single JSON string, replacing any list saved before.
     */
    public static void saveNotificationsAsJSONArray(Context ctx, JSONArray jsonArray) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(NOTIFICATIONS, jsonArray.toString());
        edit.commit();
    }

    public static JSONArray getNotificationsAsJSONArray(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // If nothing was saved yet or the stored text is not a JSON array, the JSONException is
        // printed and null is returned, so callers must handle null.
        String elements = prefs.getString(NOTIFICATIONS, "");
        JSONArray jsonArray = null;
        try {
            jsonArray = new JSONArray(elements);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    public static void setNewNotificationState(Context ctx, boolean newNotification) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(NEW_NOTIFICATION, newNotification);
        edit.commit();
    }

    /**
     * Reads false until setNewNotificationState has stored a value.
     */
    public static boolean getNewNotificationState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(NEW_NOTIFICATION, false);
    }

    public static void setNotificationSourceFeedback(Context context, boolean notificationSourceFeedback) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean(NOTIFICATION_SOURCE_FEEDBACK, notificationSourceFeedback);
        edit.commit();
    }

    /**
     * Reads false until setNotificationSourceFeedback has stored a value.
     */
    public static boolean getNotificationSourceFeedback(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getBoolean(NOTIFICATION_SOURCE_FEEDBACK, false);
    }

    /**
     * This badge counter is kept apart from NOTIFICATION_COUNT; updateBadgeCounter reads only this
     * one.
     */
    public static void saveBadgeCount(Context ctx, int badgeCount) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(BADGES, badgeCount);
        edit.commit();
    }

    public static int getBadgeCount(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(BADGES, 0);
    }

    /**
     * Only when no id is stored does it ask TelephonyManager for getDeviceId and cache the answer,
     * so later calls return the stored value without the telephony lookup.
     */
    public static String getOrGenerateUniqueId(Context ctx) {
        String unique_id = getUniqueId(ctx);
        if (unique_id.equals("")){
            TelephonyManager telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            unique_id = telMan.getDeviceId();
            saveUniqueId(ctx, unique_id);
        }
        return unique_id;
    }

    /**
     * @return the system display language
     */
    public static String getSystemLanguage(){
        // getDisplayLanguage gives the language name localised for the default locale, such as
        // "English" or "italiano", not a two-letter code.
        return Locale.getDefault().getDisplayLanguage();
    }

    private static String getUniqueId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(DEVICE_UNIQUE_ID, "");
    }

    /**
     * Overwrites whatever getOrGenerateUniqueId cached, so later calls to it return this value
     * instead.
     */
    public static void saveUniqueId(Context ctx, String unique_id) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(DEVICE_UNIQUE_ID, unique_id);
        edit.commit();
    }

    /**
     * Saves the current notifications to display in badge.
     * @param ctx : App context.
     * @param notifications : Notifications to display.
     */
    public static void saveNotificationsCount(Context ctx, int notifications){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(NOTIFICATION_COUNT, notifications);
        edit.commit();
    }

    /**
     * Increments notifications count by one.
     * @param ctx : App context.
     */
    public static void incrementNotificationsCount(Context ctx){
        // Starts from 0 when no count is stored, so the first call stores 1 and each later call
        // adds one to the stored value.
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        int notifications = prefs.getInt(NOTIFICATION_COUNT, 0);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(NOTIFICATION_COUNT, ++notifications);
        edit.commit();
    }

    /**
     * Returns the current notifications count.
     * @param ctx : App context
     * @return : Notifications count.
     */
    public static int getNotificationsCount(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(NOTIFICATION_COUNT, 0);
    }

    /**
     * Returns the name stored by the last call to canShowZeroKmBlinkPopUp that returned true, or
     * "" if none has.
     */
    public static String getZeroKmBlinkName(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(ZERO_KM_BLINK_NAME, "");
    }

    /**
     * Allows the pop-up, and records nearestBlinkCheck and the name, when the name differs from
     * the stored one or when more than the resource interval times 1000 has passed since the
     * stored time. With the resource at 3600, the limit is 3,600,000; a stored time of 1,000,000
     * and a check at 4,700,000 differ by 3,700,000, so it returns true. On the first call the
     * stored time is 0 and the stored name is empty. A non-numeric resource makes parseLong throw
     * NumberFormatException.
     */
    public static boolean canShowZeroKmBlinkPopUp(Context context, long nearestBlinkCheck, String nearestBlinkName) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        boolean show = false;
        if ((nearestBlinkCheck - prefs.getLong(ZERO_KM_BLINK_LAST_CHECK, 0) > Long.parseLong(context.getString(R.string.zero_km_blink_pop_up_time)) * 1000)
                || !prefs.getString(ZERO_KM_BLINK_NAME, "").equals(nearestBlinkName)){
            // Nothing is stored when false is returned, so the interval is measured from the last
            // allowed pop-up, not from the last check.
            edit.putLong(ZERO_KM_BLINK_LAST_CHECK, nearestBlinkCheck);
            edit.putString(ZERO_KM_BLINK_NAME, nearestBlinkName);
            edit.commit();
            show = true;
        }
        return show;
    }

    /**
     * Returns "" when no id is stored or when the version code saved with it differs from the
     * current one, so an app update forces a new registration.
     */
    public static String getGcmRegistrationId(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);

        if (getAppVersion(ctx) != prefs.getInt(APP_VERSION_GCM_ID, Integer.MIN_VALUE))
            return "";
        return prefs.getString(GCM_REGISTRATION_ID, "");
    }

    public static void saveGcmRegistrationId(Context ctx, String registrationId) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(GCM_REGISTRATION_ID, registrationId);
        // Stamps the id with the current version code, which getGcmRegistrationId compares on
        // every read.
        edit.putInt(APP_VERSION_GCM_ID, getAppVersion(ctx));
        edit.commit();
    }

    /**
     * Reads the version code of this app's own package; if the package lookup fails the exception
     * is printed and Integer.MAX_VALUE is returned.
     */
    private static int getAppVersion(Context ctx){
        PackageInfo info;
        int versionCode = Integer.MAX_VALUE;
        try {
            info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Loads the image to share, saves it to external storage and opens the share chooser.
     * @param context : App context
     */
    public static void shareWith(final Context context,
                                 final PBApplication application,
                                 final String text,
                                 final String imageToShare,
                                 final String blinkShareName,
                                 final String blinkShareLink,
                                 final String blinkShareTitle,
                                 final String blinkShareDescription,
                                 final CallbackManager callbackManager) {

        // Get the bitmap of the picture available in the BlinkFrame and then get its URI to share
        ImageLoader.getInstance().loadImage(imageToShare, new SimpleImageLoadingListener() {
            // Runs only once the image has loaded; SimpleImageLoadingListener leaves the failure
            // and cancel callbacks empty, so on those paths no chooser opens.
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                // Re-encodes the loaded bitmap as JPEG at quality 100 in memory, then writes it to
                // a random-UUID .jpg at the root of external storage; that file path becomes the
                // EXTRA_STREAM attachment.
                loadedImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                String root = Environment.getExternalStorageDirectory().toString();
                File f = new File(root + "/" + (UUID.randomUUID().toString()) + ".jpg");
                try {
                    f.createNewFile();
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(bytes.toByteArray());
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Called even if writing the file threw; the original imageToShare URL goes on as
                // imagePath, which shareOnFacebook later splits to get the image id.
                shareWithFilteredApplications(context,
                        application,
                        text,
                        f.getAbsoluteFile().toString(),
                        blinkShareName,
                        imageToShare,
                        blinkShareLink,
                        blinkShareTitle,
                        blinkShareDescription,
                        loadedImage,
                        callbackManager);
            }
        });
    }

    /**
     * Opens applications which can handle share intent (that is a simple text/plain) filtered so that Facebook,
     * Twitter (if available) are managed accordingly with other despite PikaBlink specific requirements.
     *
     * @param absoluteFilePath PikaBlink's picture path of shared frame
     * @param imagePath        Shared image path
     * @param text             Text to be shared; for Twitter it is truncated if it is longer than
     *                         115 characters
     */
    private static void shareWithFilteredApplications(final Context context,
                                                      final PBApplication application,
                                                      final String text,
                                                      final String absoluteFilePath,
                                                      final String blinkShareName,
                                                      final String imagePath,
                                                      final String blinkShareLink,
                                                      final String blinkShareTitle,
                                                      final String blinkShareDescription,
                                                      final Bitmap bitmapToShare,
                                                      final CallbackManager callbackManager) {


        final String finalAbsoluteFilePath = "file://" + absoluteFilePath;

        // Get the share intent
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        // Querying with a plain-text ACTION_SEND lists every installed activity that accepts a
        // text share.
        sharingIntent.setType("text/plain");

        final PackageManager pm = context.getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(sharingIntent, 0);
        final List<ResolveInfo> filteredList = new ArrayList<ResolveInfo>();
        // isTwitter starts true and flips on the first match, so at most one "twitter" activity
        // enters the list, while every "facebook.katana" activity is added; no other app is kept.
        boolean isFacebook = false, isTwitter = true;
        for (int i = 0; i < activityList.size(); i++) {
            ResolveInfo ri = activityList.get(i);
            String packageName = ri.activityInfo.packageName;

            if (packageName.contains("twitter") && isTwitter) {
                filteredList.add(ri);
                isTwitter = false;
            }

            if (packageName.contains("facebook.katana")) {
                // Add applications that use facebook intent
                filteredList.add(ri);
                isFacebook = true;
            }
        }

        // Add also the Facebook one without Facebook application installed.
        if (!isFacebook && activityList.size() > 1) {
            // When no "facebook.katana" activity was found and more than one share activity
            // exists, an entry with the package name web.zalvora.share.facebook is added; onClick
            // routes it to the SDK share dialog instead of to an app.
            CustomResolveInfo facebookResolveInfo = new CustomResolveInfo();
            facebookResolveInfo.activityInfo.packageName = "web.zalvora.share.facebook";
            facebookResolveInfo.icon = R.drawable.facebook_icon;
            facebookResolveInfo.nonLocalizedLabel = "Facebook";
            facebookResolveInfo.resolvePackageName = "web.zalvora.share.facebook";
            filteredList.add(facebookResolveInfo);
        }

        // The dialog lists the adapter's entries in list order, and onClick maps the tapped index
        // back through getItem.
        final ShareIntentListAdapter objShareIntentListAdapter = new ShareIntentListAdapter(context, filteredList.toArray());

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.PauseDialog);
        builder.setTitle(R.string.share_title_bar);

        builder.setAdapter(objShareIntentListAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                // Builds a fresh ACTION_SEND intent for each tap rather than reusing the query
                // intent.
                try {
                    // Override EXTRA_TEXT per specific application (Twitter and Facebook)
                    ResolveInfo info = (ResolveInfo) objShareIntentListAdapter.getItem(item);
                    String packageName = info.activityInfo.packageName;

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // Only the Facebook branch below sets shareWithoutFacebook to false; every
                    // other choice starts an activity by class name.
                    String sharePackage = SHARE_TYPE_ANDROID_NO_FEEDBACK_PACKAGE;
                    boolean shareWithoutFacebook = true;
                    if (packageName.contains("twitter") || packageName.contains("facebook.katana") || packageName.contains("web.zalvora.share.facebook")) {
                        intent.setAction(Intent.ACTION_SEND);
                        // The "twitter" and Facebook entries get the combined type and the JPEG
                        // file as EXTRA_STREAM.
                        intent.setType("text/plain;image/jpeg");
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(finalAbsoluteFilePath));

                        if (packageName.contains("twitter")) {
                            sharePackage = packageName;
                            // Text longer than 115 characters is cut to its first 115, so a
                            // 140-character text keeps characters 0 to 114; shorter text is sent
                            // whole.
                            int maxLength = 115;
                            Log.d("twitter", "maxLength " + maxLength);

                            String twitterString;
                            if (text.length() > maxLength) {
                                twitterString = text.substring(0, maxLength);
                            } else {
                                twitterString = text;
                                Log.d("twitter", "text.length() <= maxLength");
                            }
                            intent.putExtra(Intent.EXTRA_TEXT, twitterString);
                        } else if (packageName.contains("facebook.katana") || packageName.contains("web.zalvora.share.facebook")) {
                            // For Facebook entries no intent is started: the progress dialog shows
                            // and shareOnFacebook takes over, passing the tapped package name on
                            // for the later AsyncNotifyShare call. context must be a BaseActivity
                            // or the cast throws.
                            shareWithoutFacebook = false;
                            sharePackage = packageName;

                            ((BaseActivity) context).showProgressDialog();

                            shareOnFacebook(sharePackage, callbackManager);
                        }
                    }
                    if (shareWithoutFacebook) {
                        // Set class and package name
                        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                        if (packageName.contains("twitter")) {
                            // The share details are stored on the application object under these
                            // keys before the activity starts for a result; unlike the branch
                            // below, no AsyncNotifyShare runs here.
                            application.putKeyValue("blinkShareName", blinkShareName);
                            application.putKeyValue("sharePackage", sharePackage);
                            application.putKeyValue("shared_text", text);
                            application.putKeyValue("shared_image_url", imagePath);

                            ((Activity) context).startActivityForResult(intent, TWITTER_REQUEST_CODE);
                        } else {
                            context.startActivity(intent);
                            new AsyncNotifyShare(context).execute(blinkShareName, sharePackage, text, imagePath);
                        }

                    }
                } catch (NullPointerException e) {
                    ((BaseActivity) context).showProgressDialog();
                    // Any NullPointerException raised in the block above falls back to the SDK
                    // share with the web.zalvora.share.facebook package name.
                    shareOnFacebook("web.zalvora.share.facebook", callbackManager);
                }
            }

            // Shares a link rather than the JPEG: the last path segment of imagePath becomes
            // image_id, so ".../images/abc123" gives "abc123", and base_url plus "page/share" gets
            // blink_name, description and image_id as query parameters that appendQueryParameter
            // encodes.
            private void shareOnFacebook(final String finalSharePackage, final CallbackManager callbackManager) {
                String[] pathSplitted = imagePath.split("/");
                String imageId = pathSplitted[pathSplitted.length - 1];
                Uri builtUri = Uri.parse(context.getString(R.string.base_url) + "page/share").buildUpon()
                        .appendQueryParameter("blink_name", blinkShareName)
                        .appendQueryParameter("description", text)
                        .appendQueryParameter("image_id", imageId)
                        .build();

                ShareLinkContent content = new ShareLinkContent.Builder()
                        .setContentUrl(builtUri)
                        .build();

                // The refresh runs asynchronously, so the check below sees the token as it stands
                // now; with no current token the failure UI shows and no dialog opens.
                AccessToken.refreshCurrentAccessTokenAsync();
                if (AccessToken.getCurrentAccessToken() != null) {
                    ShareDialog shareDialog = new ShareDialog((Activity) context);
                    shareDialog.show(content);

                    // Results reach this callback only through the given CallbackManager; success
                    // reports the share through AsyncNotifyShare with the tapped package name,
                    // cancel only hides the progress dialog, and error shows the failure UI.
                    shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                        @Override
                        public void onSuccess(Sharer.Result result) {
                            new AsyncNotifyShare(context).execute(blinkShareName, finalSharePackage, text, imagePath);
                            ((BaseActivity) context).showFacebookSharingOK(true);
                            H.d("Facebook share OK");
                        }
                        @Override
                        public void onCancel() {
                            ((BaseActivity) context).hideProgressDialog();
                        }
                        @Override
                        public void onError(FacebookException error) {
                            ((BaseActivity) context).showFacebookSharingFailed();
                            H.d("Facebook share failure with exception: " + error.getMessage());
                        }
                    });
                } else {
                    ((BaseActivity) context).showFacebookSharingFailed();
                }
            }
        });
        // Shows the chooser; every further step happens in the click handler above.
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Updates the view indicating the number of push notifications not yet displayed.
     * @param ctx : App context
     */
    public static int updateBadgeCounter(BadgeView badge, Context ctx){
        // A count of 0 hides the badge; any other count is shown as text, so 3 displays "3". The
        // count is returned so the caller can reuse it without another read.
        int badgeCount = H.getBadgeCount(ctx);
        if (badgeCount != 0) {
            badge.setText("" + badgeCount);
            badge.show();
        } else {
            badge.hide();
        }
        return badgeCount;
    }

    /**
     * @param context :
     * @return (PBApplication) object casted from current context.
     */
    public static PBApplication getApplicationObject(Context context){
        // The cast succeeds only when given the PBApplication instance itself, such as from
        // getApplicationContext(); an Activity context throws ClassCastException.
        return ((PBApplication) context);
    }

    /**
     * @param context :
     * Method used to set default options for ImageLoader.
     */
    public static void imageLoaderDefaultSettings(Context context) {
        // Every later ImageLoader call defaults to memory and disk caching unless it passes its
        // own options.
        DisplayImageOptions mOptions = new DisplayImageOptions.Builder()
                .decodingOptions(new BitmapFactory.Options())
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ImageLoader imageLoader = ImageLoader.getInstance();
        imageLoader.init(new ImageLoaderConfiguration.Builder(context)
                .defaultDisplayImageOptions(mOptions)
                .build());
    }

    /**
     * @return : String of current date and time without seconds.
     */
    public static String dateAndTimeWithoutSeconds(){
        Calendar c = Calendar.getInstance();
        // Without an explicit Locale the default locale is used; HH gives a 24-hour clock, and the
        // pattern leaves out seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(c.getTime());
    }

    /**
     * Splits on runs of whitespace; zero or one word gives "". Otherwise it cuts at the last
     * occurrence of the last word, keeping the space before it: "blink near me" gives "blink near
     * ", and "a b " gives "a " since split drops trailing empty strings. A leading space counts as
     * an empty first word, so " hello" gives " ".
     */
    public static String removeLastWord(String str) {
        String[] s = str.split("\\s+");
        String toReturn;
        if(s.length <= 1)
            toReturn = "";
        else {
            String lastWord = s[s.length - 1];
            toReturn = str.substring(0, str.lastIndexOf(lastWord));
        }
        return toReturn;
    }

    /**
     * Stores an int flag that areCategoriesEdited reads back, giving 0 until this is first called.
     */
    public static void setEditedCategories(Context context, int categories){
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(ARE_CATEGORIES_EDITED, categories);
        edit.commit();
    }

    public static int areCategoriesEdited(Context context){
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getInt(ARE_CATEGORIES_EDITED, 0);
    }
}
