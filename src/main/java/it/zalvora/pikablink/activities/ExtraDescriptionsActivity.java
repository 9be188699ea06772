/*
 * Shows a list of extra description texts under the blink editor's name, all taken from the intent
 * extras that DetailsActivity's side buttons send. The list, with an empty entry added at its end,
 * goes to ExtraDescriptionAdapter along with the share fields and a Facebook CallbackManager.
 * onActivityResult passes every result on to that same CallbackManager.
 */
package it.zalvora.pikablink.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.utils.ExtraDescriptionAdapter;

import java.util.ArrayList;

/**
 * Activity for Extra Descriptions view, depending where it's been clicked.
 *
 */
public class ExtraDescriptionsActivity extends BaseActivity {


    private ArrayList<String> blinkExtraDescriptions = null;
    private String blinkEditor = "";
    private String chosenImage = "";
    private String blinkShareName = "";
    private String blinkShareLink = "";
    private String blinkShareTitle = "";
    private String blinkShareDescription = "";
    /**
     * Created once in onCreate and shared by the adapter and onActivityResult.
     */
    CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // The Facebook SDK is initialized before the CallbackManager is created and before the
        // adapter gets it.
        FacebookSdk.sdkInitialize(getApplicationContext());


        // The list comes from the "blinkExtraDescriptions" extra, and an empty string is added to
        // it further down.
        blinkExtraDescriptions = extras.getStringArrayList("blinkExtraDescriptions");

        blinkEditor = extras.getString("blinkEditor");
        chosenImage = extras.getString("chosenImage");
        blinkShareName = extras.getString("blinkShareName");
        blinkShareLink = extras.getString("blinkShareLink");
        blinkShareTitle = extras.getString("blinkShareTitle");
        blinkShareDescription = extras.getString("blinkShareDescription");

        setContentView(R.layout.activity_extra_descriptions);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ExtraDescriptionsActivity.this.finish();
            }
        });

        TextView tvEditor = (TextView) findViewById(R.id.editor);
        tvEditor.setText(blinkEditor);

        callbackManager = CallbackManager.Factory.create();

        // Adds one empty string at the end, so three descriptions give the adapter four entries,
        // the last being "".
        blinkExtraDescriptions.add(blinkExtraDescriptions.size(), "");

        ListView lvExtraDescriptions = (ListView) findViewById(R.id.extra_descriptions_list);
        lvExtraDescriptions.setAdapter(new ExtraDescriptionAdapter(this, blinkExtraDescriptions,
                blinkEditor, chosenImage, blinkShareName, blinkShareLink, blinkShareTitle, blinkShareDescription, callbackManager));

    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is passed on to the CallbackManager, after the superclass has
        // handled it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
