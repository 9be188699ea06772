/*
 * Backs a list of share options where every row but the last shows a stored description and, when
 * tapped, hands that full string with the fixed share fields to H.shareWith. The last row hides
 * its text and opens a dialog for a typed message, which goes through the same H.shareWith call on
 * OK. The constructor stores all share values unchanged for these calls and refreshes the static
 * inflater that getView uses.
 */
package it.zalvora.pikablink.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.CallbackManager;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.application.PBApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ExtraDescriptionAdapter extends BaseAdapter {
    /**
     * Static, so it is shared by all instances and replaced by each constructor call.
     */
    private static LayoutInflater inflater = null;
    ArrayList<String> blinkExtraDescriptions;
    Context context;
    String blinkEditor = "";
    String chosenImage = "";
    String blinkShareName = "";
    String blinkShareLink = "";
    String blinkShareTitle = "";
    String blinkShareDescription = "";
    CallbackManager callbackManager;

    public ExtraDescriptionAdapter(Context context, ArrayList<String> blinkExtraDescriptions, String blinkEditor, String chosenImage, String blinkShareName, String blinkShareLink, String blinkShareTitle, String blinkShareDescription, CallbackManager callbackManager) {
        this.blinkExtraDescriptions = blinkExtraDescriptions;
        this.context = context;
        this.blinkEditor = blinkEditor;
        this.chosenImage = chosenImage;
        this.blinkShareName = blinkShareName;
        this.blinkShareLink = blinkShareLink;
        this.blinkShareTitle = blinkShareTitle;
        this.blinkShareDescription = blinkShareDescription;
        this.callbackManager = callbackManager;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // The last list entry's row becomes the free-text row, so that entry's text is never
        // displayed; an empty list gives no rows at all.
        return blinkExtraDescriptions.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position, not the description string.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * A fresh Holder is built on each getView call and never stored as a tag, so it only groups
     * the lookups.
     */
    public class Holder {
        TextView tv;
        ImageView img;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder = new Holder();
        View rowView;
        // A new row is inflated on every call and convertView is ignored, so rows are never
        // recycled.
        rowView = inflater.inflate(R.layout.extra_description_row, null);
        holder.tv = (TextView) rowView.findViewById(R.id.extra_description_text);
        holder.img = (ImageView) rowView.findViewById(R.id.extra_description_img);

        // With three entries, positions 0 and 1 become share rows and position 2 becomes the
        // dialog row.
        if (position != getCount() - 1) {//if it's not the last element
            // Final so the anonymous click listener can capture it.
            final String extra_desc = blinkExtraDescriptions.get(position);
            holder.tv.setText(H.removeLastWord(extra_desc));
            holder.img.setVisibility(View.GONE);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The unshortened string is shared, not the text passed through
                    // H.removeLastWord for display.
                    H.shareWith(context, (PBApplication) context.getApplicationContext(), extra_desc, chosenImage, blinkShareName, blinkShareLink, blinkShareTitle, blinkShareDescription, callbackManager);
                }
            });
        } else {
            // Only the text is hidden; the image stays visible on this row.
            holder.tv.setVisibility(View.GONE);
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wrapper applies the custom dialog style to the builder's views.
                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.CustomAlertDialogStyle));

                    builder.setTitle(R.string.write_your_message);
                    builder.setMessage(R.string.write_here_what_you_want_to_share);

                    // Set up the input
                    final EditText input = new EditText(context);

                    final InputMethodManager imm = (InputMethodManager) context.getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The keyboard is forced open before the dialog appears; both buttons hide it
                    // again through the same manager.
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // Specify the type of input expected; in this case, plain text.
                    try {
                        // Reflection on a private TextView field sets the cursor drawable; any
                        // exception is swallowed, leaving the default cursor.
                        Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                        f.setAccessible(true);
                        f.set(input, R.drawable.custom_cursor);
                    } catch (Exception ignored) {
                    }
                    // Plain text that may span several lines.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    input.setTextColor(Color.BLACK);
                    builder.setView(input);

                    // Set up the buttons
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            // Whatever was typed, possibly an empty string, is shared as the
                            // message.
                            H.shareWith(context, (PBApplication) context.getApplicationContext(), input.getText().toString(), chosenImage, blinkShareName, blinkShareLink, blinkShareTitle, blinkShareDescription, callbackManager);
                        }
                    });
                    builder.setNegativeButton(R.string.details_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                            dialog.cancel();
                        }
                    });

                    builder.show();
                }
            });

        }
        return rowView;
    }
}
