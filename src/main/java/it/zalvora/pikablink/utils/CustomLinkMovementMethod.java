/*
 * Keeps one shared instance, made on first request. When set on a text view, it first does
 * LinkMovementMethod's setup and then marks the text's web addresses as clickable spans.
 */
package it.zalvora.pikablink.utils;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

/**
 * Movement method under which a link in a notification's text opens when tapped: the text's web
 * addresses become links when the method is set on it.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    private static CustomLinkMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null)
            instance = new CustomLinkMovementMethod();
        return instance;
    }

    @Override
    public void initialize(TextView widget, Spannable text) {
        super.initialize(widget, text);
        // Linkify works on the Spannable handed to initialize, so the links are added to the text
        // the view shows.
        Linkify.addLinks(text, Linkify.WEB_URLS);
    }
}
