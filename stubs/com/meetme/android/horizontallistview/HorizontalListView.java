// Stand-in for the HorizontalListView library: it hands on to the framework's Gallery, an
// AdapterView that shows its items in one horizontally scrolling row.
package com.meetme.android.horizontallistview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery snaps the item nearest the centre into place; the library's list scrolls freely.
 */
public class HorizontalListView extends Gallery {
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
