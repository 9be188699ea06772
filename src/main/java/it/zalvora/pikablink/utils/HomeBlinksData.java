/*
 * Holds one home blink entry, set once through the constructor and read through getters with no
 * setters; only getDistance transforms its field before returning it.
 */
package it.zalvora.pikablink.utils;

/**
 * Helper class containing home blinks data.
 */
public class HomeBlinksData {

    private int distance;
    private String editor;
    private String title;
    private String homeImage;
    private String blinkName;
    private String blinkId;
    private boolean geolocation;

    public HomeBlinksData(int distance, String editor, String title, String homeImage, String blinkName, String blinkId, boolean geolocation) {

        this.distance = distance;
        this.editor = editor;
        this.title = title;
        this.homeImage = homeImage;
        this.blinkName = blinkName;
        this.blinkId = blinkId;
        this.geolocation = geolocation;
    }

    /**
     * Divides by 1000 and formats with one decimal place, so 1530 gives "1.5" and 2000 gives
     * "2.0". String.format uses the default locale, which may write a comma; replacing it with a
     * dot keeps the output dot-separated everywhere.
     */
    public String getDistance() {
        String distanceFormatted = String.format("%.1f", ((double) distance / 1000.00));
        distanceFormatted = distanceFormatted.replace(",", ".");
        return distanceFormatted;
    }

    public String getEditor() {
        return editor;
    }

    public String getTitle() {
        return title;
    }

    public String getHomeImage() {
        return homeImage;
    }

    public String getBlinkName() {
        return blinkName;
    }

    public String getBlinkId() {
        return blinkId;
    }

    public boolean isGeolocation() {
        return geolocation;
    }
}
