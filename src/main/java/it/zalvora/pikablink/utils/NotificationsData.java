/*
 * Holds one notification's fields as received and converts them back to a JSON string. The date
 * getter returns a short display form rather than the stored value.
 */
package it.zalvora.pikablink.utils;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsData {
    private String createdAt;
    private boolean read;
    private String editor;
    private String text;
    private String blinkName;
    private String previewImage;
    private String backgroundImage;
    private String facebookUserFlag;

    /**
     * Read state and preview image are the only fields that can change after construction.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public void setPreviewImage(String previewImage) {
        this.previewImage = previewImage;
    }

    public NotificationsData(String createdAt, boolean read, String editor, String text, String blinkName, String previewImage,
                             String backgroundImage, String facebookUserFlag) {
        this.createdAt = createdAt;
        this.read = read;
        this.editor = editor;
        this.text = text;
        this.blinkName = blinkName;
        this.previewImage = previewImage;
        this.backgroundImage = backgroundImage;
        this.facebookUserFlag = facebookUserFlag;
    }

    /**
     * Writes each field under its snake_case key. With org.json, a null value removes the key
     * instead of storing it. A JSONException is only printed, and whatever was put so far is still
     * returned.
     */
    public String serialize(){
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("created_at", createdAt);
            jobj.put("read", read);
            jobj.put("editor", editor);
            jobj.put("text", text);
            jobj.put("blink_name", blinkName);
            jobj.put("preview_image", previewImage);
            jobj.put("background_image", backgroundImage);
            jobj.put("facebook_user_flag", facebookUserFlag);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jobj.toString();
    }

    public String getFacebookUserFlag() {
        return facebookUserFlag;
    }

    public String getPreviewImage(){
        return previewImage;
    }

    public String getBackgroundImage(){return backgroundImage;}

    public String getBlinkName(){
        return blinkName;
    }

    public String getText(){
        return text;
    }

    public String getEditor(){
        return editor;
    }

    public boolean getRead(){
        return read;
    }

    public String getCreatedAt(){
        // Returns characters 8–9, a slash, then characters 5–6. For example, "abcdefghij" gives
        // "ij/fg". Values shorter than 10 characters throw StringIndexOutOfBoundsException.
        return createdAt.substring(8, 10) + "/" + createdAt.substring(5, 7);
    }
}
