/*
 * Confirmation screen that shows text supplied by the caller and reports which of its two buttons
 * was pressed. Both buttons return RESULT_OK with the "buttonClicked" extra (1 for accept, 0 for
 * decline) added to the launching intent, so the caller must read that extra to tell them apart.
 * Pressing Back instead returns the default canceled result with no extra.
 */
package pl.dalmevia.mobile.neokartka.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pl.renririo.neokartka.R;

public class ProcessingUserDataActivity extends Activity{

    public static final String RESULT_BUTTON_CLICKED = "buttonClicked";
    public static final String EXTRA_CONTENT_TEXT = "contentText";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.processing_user_data_layout);

        TextView text = (TextView) findViewById(R.id.procesing_text);
        // Without the extra, the text from the layout stays.
        if (getIntent().hasExtra(EXTRA_CONTENT_TEXT)) {
            text.setText(getIntent().getStringExtra(EXTRA_CONTENT_TEXT));
        }

        ((Button) findViewById(R.id.procesing_accept)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The result is the launching intent itself with the extra added, so the caller
                // also gets its own extras back.
                setResult(Activity.RESULT_OK, getIntent().putExtra(RESULT_BUTTON_CLICKED, 1));
                finish();
            }
        });

        ((Button) findViewById(R.id.procesing_not_accept)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK, getIntent().putExtra(RESULT_BUTTON_CLICKED, 0));
                finish();
            }
        });

    }

}
