/*
 * Builds one tutorial page. It inflates the page layout, reads the page index from the arguments,
 * and takes the picture and the text at that same index.
 */
package it.zalvora.pikablink.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.zalvora.pikablink.R;

/**
 * One page of the tutorial: the picture and the text of page "position" (0 to 4, from the
 * arguments).
 */
public class WizardFragment extends Fragment {

    /**
     * Ordered by page, with index 0 as the first page, so this array and the wizard_texts string
     * array must keep the same length and order.
     */
    private static final int[] PICTURES = {R.drawable.wizard_page_1, R.drawable.wizard_page_2,
            R.drawable.wizard_page_3, R.drawable.wizard_page_4, R.drawable.wizard_page_5};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View page = inflater.inflate(R.layout.fragment_wizard, container, false);
        // A missing "position" reads as 0, and a value past 4 throws when PICTURES is indexed.
        int position = getArguments().getInt("position");
        ((ImageView) page.findViewById(R.id.wizard_picture)).setImageResource(PICTURES[position]);
        ((TextView) page.findViewById(R.id.wizard_text)).setText(getResources().getStringArray(R.array.wizard_texts)[position]);
        return page;
    }
}
