/*
 * Shows one page of a numbered, multi-page tutorial whose page number arrives in the
 * "tutorialIndex" intent extra. onCreate picks a layout and fills its text, description and image
 * from the parallel arrays in Static.customizeController at that index, then marks the matching
 * page dot. Every move goes through showTutorial, which opens a new instance of this same activity
 * with the new index and carries "noBackOnFirstScreen" forward. This applies to next, back and dot
 * taps. Going past the last page or back from the first page leaves to MainActivity or
 * HelpActivity, depending on Static.mainController.mainTutorial.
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

public class TutorialActivityAdg extends BaseActivity {

    TextView tutorialText, tutorialDescription;
    ImageView tutorialImage;
    LinearLayout tutorialImageLayout;

    public int tutorialIndex;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Each navigation path in this class sets this extra, so the -1 default only applies
            // when the activity is started without it.
            tutorialIndex = getIntent().getIntExtra("tutorialIndex", -1);
            int layoutID = R.layout.activity_tutorial;
            // Only for the ADG pharmacy type, page 0 and page 5 get their own layouts. They are
            // looked up by name, and every other page uses activity_tutorial.
            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                if (tutorialIndex == 0) {
                    layoutID = getResources().getIdentifier("activity_tutorial_start", "layout", getPackageName());
                } else if (tutorialIndex == 5) {
                    layoutID = getResources().getIdentifier("activity_tutorial_end", "layout", getPackageName());
                }
            }
            setContentView(layoutID);
            // The views are looked up by name because not every layout variant defines them. A
            // missing id gives 0 and leaves the field null.
            int resID = getResources().getIdentifier("tutorialText", "id", getPackageName());
            if (resID != 0) {
                tutorialText = (TextView) findViewById(resID);
            }
            resID = getResources().getIdentifier("tutorialDescription", "id", getPackageName());
            if (resID != 0) {
                tutorialDescription = (TextView) findViewById(resID);
            }
            tutorialImage = (ImageView) findViewById(R.id.tutorialImage);
            resID = getResources().getIdentifier("tutorialImageLayout", "id", getPackageName());
            if (resID != 0) {
                tutorialImageLayout = (LinearLayout) findViewById(resID);
            }

            // The three arrays must each have an entry at tutorialIndex. Any exception from here
            // on stops the remaining setup and is only printed by the catch at the end.
            tutorialText.setText(Static.customizeController.tutorialTexts[tutorialIndex]);
            tutorialDescription.setText(Static.customizeController.tutorialDescriptions[tutorialIndex]);
            tutorialImage.setImageDrawable(ContextCompat.getDrawable(this, Static.customizeController.tutorialImages[tutorialIndex]));
            // Raising the elevation to 1 draws the image layout above sibling views that keep the
            // default elevation of 0.
            tutorialImageLayout.setZ(1);
            // Dots point1 to point6 map to pages 0 to 5, so dot i is filled when i equals
            // tutorialIndex + 1. For example, page 2 fills point3 and leaves the rest hollow. Dots
            // absent from the current layout are skipped.
            for (int i = 1; i < 7; i++) {
                resID = getResources().getIdentifier("point" + i + "ImageView", "id", getPackageName());
                if (resID != 0) {
                    ImageView pointImageView = (ImageView) findViewById(resID);
                    if (pointImageView != null) {
                        if (i == tutorialIndex + 1) {
                            pointImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_pointfilled));
                        } else {
                            pointImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_point));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call stacks a new instance on top of the current one, so earlier pages stay in the back
     * stack until a CLEAR_TOP exit removes them.
     */
    public void showTutorial (int tutorialIndex) {
        Intent intent = new Intent(this, TutorialActivityAdg.class);
        intent.putExtra("tutorialIndex", tutorialIndex);
        intent.putExtra("noBackOnFirstScreen", getIntent().getBooleanExtra("noBackOnFirstScreen", false));
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void onClicked (View view) {
        // The last page is index length - 1 of tutorialTexts, so with 6 texts, pressing next on
        // index 5 leaves. When this run is the main tutorial, it is flagged as shown and the
        // main-tutorial mode is switched off before returning. FLAG_ACTIVITY_CLEAR_TOP pops the
        // tutorial instances stacked above an existing target activity.
        if (tutorialIndex >= Static.customizeController.tutorialTexts.length - 1) {
            if (Static.mainController.mainTutorial) {
                Static.mainController.shownTutorial = true;
                Static.mainController.mainTutorial = false;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            } else {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }
        } else {
            this.showTutorial(tutorialIndex + 1);
        }
    }

    public void backClicked (View view) {
        // Going back from page 0 leaves exactly like finishing, so backing out of the main
        // tutorial also marks it as shown.
        if (tutorialIndex == 0) {
            if (Static.mainController.mainTutorial) {
                Static.mainController.shownTutorial = true;
                Static.mainController.mainTutorial = false;
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            } else {
                Intent intent = new Intent(this, HelpActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
            }
        } else {
            this.showTutorial(tutorialIndex - 1);
        }
    }

    /**
     * Dot n opens page n - 1, matching the dot that onCreate fills for that page.
     */
    public void point1Clicked (View view) {
        this.showTutorial(0);
    }

    public void point2Clicked (View view) {
        this.showTutorial(1);
    }

    public void point3Clicked (View view) {
        this.showTutorial(2);
    }

    public void point4Clicked (View view) {
        this.showTutorial(3);
    }

    public void point5Clicked (View view) {
        this.showTutorial(4);
    }

    public void point6Clicked (View view) {
        this.showTutorial(5);
    }

}
