/*
 * Shows one tutorial page picked by the "tutorialIndex" extra and fills its text, image,
 * description and next-button image from parallel arrays in Static.customizeController. Each tap
 * starts a new TutorialActivity for the next index and passes "noBackOnFirstScreen" along, so
 * every page is its own activity. On the last page it returns to MainActivity and marks the
 * tutorial shown when mainController.mainTutorial is set, and to HelpActivity otherwise. The ADG
 * pharmacy type keeps the layout's colours and instead swaps the next arrow for a done label at
 * index 4.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class TutorialActivity extends BaseActivity {
    TextView tutorialTextView;
    LinearLayout layout;
    ImageView tutorialImage;
    ImageView tutorialNext;
    TextView tutorialDoneTextView;
    /**
     * Index into the customize arrays; it is -1 when the extra is missing and must be within every
     * array's bounds for the page to fill.
     */
    public int tutorialIndex;
    TextView tutorialDescriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tutorial);

            // Optional views are looked up by name; a result of 0 means the layout lacks them and
            // the field stays null.
            int tutorialTextViewId = getResources().getIdentifier("tutorialText", "id", getPackageName());
            if (tutorialTextViewId != 0) {
                this.tutorialTextView = (TextView) findViewById(tutorialTextViewId);
            }

            this.layout = (LinearLayout) findViewById(R.id.layout);

            this.tutorialImage = (ImageView) findViewById(R.id.tutorialImage);

            int tutorialNextId = getResources().getIdentifier("tutorialNext", "id", getPackageName());
            if (tutorialNextId != 0) {
                this.tutorialNext = (ImageView) findViewById(tutorialNextId);
            }

            int tutorialDescriptionViewId = getResources().getIdentifier("tutorialDescription", "id", getPackageName());
            if (tutorialDescriptionViewId != 0) {
                this.tutorialDescriptionView = (TextView) findViewById(tutorialDescriptionViewId);
            }


            tutorialIndex = getIntent().getIntExtra("tutorialIndex", -1);

            // Pharmacy types other than ADG colour the background and text per page, so
            // tutorialBackgroundColors and tutorialTextColors need an entry for each index.
            if (Static.customizeController.pharmacyType != PharmacyType.ADG) {
                this.layout.setBackgroundColor(ContextCompat.getColor(layout.getContext(), Static.customizeController.tutorialBackgroundColors[tutorialIndex]));
                this.tutorialTextView.setTextColor(ContextCompat.getColor(layout.getContext(), Static.customizeController.tutorialTextColors[tutorialIndex]));
            }

            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                int tutorialDoneTextViewId = getResources().getIdentifier("tutorialDoneTextView", "id", getPackageName());
                if (tutorialDoneTextViewId != 0) {
                    this.tutorialDoneTextView = (TextView) findViewById(tutorialDoneTextViewId);
                }

                // For ADG, index 4 hides the next arrow and shows the done label, and every other
                // page does the opposite; the 4 is fixed and does not follow the array length.
                if (this.tutorialNext != null) {
                    this.tutorialNext.setVisibility(tutorialIndex == 4 ? View.GONE : View.VISIBLE);
                }
                if (this.tutorialDoneTextView != null) {
                    this.tutorialDoneTextView.setVisibility(tutorialIndex == 4 ? View.VISIBLE : View.GONE);
                }
            }

            // Text and image are set for every pharmacy type from the same index.
            tutorialTextView.setText(Static.customizeController.tutorialTexts[tutorialIndex]);

            tutorialImage.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), Static.customizeController.tutorialImages[tutorialIndex]));

            if (this.tutorialNext != null) {
                this.tutorialNext.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), Static.customizeController.tutorialNextImages[tutorialIndex]));
            }

            if (tutorialDescriptionView != null) {
                if (Static.customizeController.pharmacyType != PharmacyType.ADG) {
                    tutorialDescriptionView.setTextColor(ContextCompat.getColor(layout.getContext(), Static.customizeController.tutorialTextColors[tutorialIndex]));
                }
                tutorialDescriptionView.setText(Static.customizeController.tutorialDescriptions[tutorialIndex]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClicked(View view) {
        // The last page is any index at or above the length of tutorialTexts minus 1; with 5
        // texts, index 4 ends the tutorial.
        if (tutorialIndex >= Static.customizeController.tutorialTexts.length - 1) {
            // The main tutorial run is marked shown and ended before returning to MainActivity;
            // FLAG_ACTIVITY_CLEAR_TOP removes the stacked tutorial pages above an existing
            // MainActivity.
            if (Static.mainController.mainTutorial) {
                Static.mainController.shownTutorial = true;
                Static.mainController.mainTutorial = false;

                Intent i = new Intent(this, MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            } else {
                // Outside the main run, the tutorial returns to HelpActivity, clearing the pages
                // above it the same way.
                Intent i = new Intent(this, HelpActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }
        } else {
            // The next page is a new activity instance with the index one higher, stacked on top
            // of this one.
            Intent i = new Intent(this, TutorialActivity.class);
            i.putExtra("tutorialIndex", this.tutorialIndex + 1);
            i.putExtra("noBackOnFirstScreen", getIntent().getBooleanExtra("noBackOnFirstScreen", false));
            startActivity(i);
            overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
        }
    }
}
