/*
 * Shows one page of a numbered tutorial that has four text lines, an image and up to nine page
 * dots. The page number comes from the "tutorialIndex" intent extra. onCreate binds the views by
 * name and fills them from parallel arrays in Static.customizeController at that index. It also
 * hides the back arrow on the first page when "noBackOnFirstScreen" is set. Next, back and dot
 * taps all call showTutorial, which starts a fresh instance of this activity and passes that flag
 * on. Leaving past the last page or before the first page returns to MainActivity when
 * Static.mainController.mainTutorial is set, otherwise to HelpActivity. Finishing the main
 * tutorial also switches off showProductSearchInfo and saves the profile.
 */
package com.rentetor.apozept.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.MainActivity;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class TutorialActivityLinda extends BaseActivity {

    TextView tutorialTextView1, tutorialTextView2, tutorialTextView3, tutorialTextView4;
    LinearLayout layout;
    ImageView tutorialImage, tutorialBefore;

    public int tutorialIndex;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_tutorial);

            // Optional views are resolved by name. An id missing from the layout returns 0, so the
            // field stays null.
            int resID = getResources().getIdentifier("tutorialTextView1", "id", getPackageName());
            if (resID != 0) {
                tutorialTextView1 = (TextView) findViewById(resID);
            }
            resID = getResources().getIdentifier("tutorialTextView2", "id", getPackageName());
            if (resID != 0) {
                tutorialTextView2 = (TextView) findViewById(resID);
            }
            resID = getResources().getIdentifier("tutorialTextView3", "id", getPackageName());
            if (resID != 0) {
                tutorialTextView3 = (TextView) findViewById(resID);
            }
            resID = getResources().getIdentifier("tutorialTextView4", "id", getPackageName());
            if (resID != 0) {
                tutorialTextView4 = (TextView) findViewById(resID);
            }
            resID = getResources().getIdentifier("tutorialBefore", "id", getPackageName());
            if (resID != 0) {
                tutorialBefore = (ImageView) findViewById(resID);
            }
            layout = (LinearLayout) findViewById(R.id.layout);
            tutorialImage = (ImageView) findViewById(R.id.tutorialImage);

            // The index is read only after the views are bound. All four text arrays and
            // tutorialImages must have an entry at this index, or the catch at the end ends setup
            // early.
            tutorialIndex = getIntent().getIntExtra("tutorialIndex", -1);

            tutorialTextView1.setText(Static.customizeController.tutorialTexts[tutorialIndex]);
            tutorialTextView2.setText(Static.customizeController.tutorialTexts2[tutorialIndex]);
            tutorialTextView3.setText(Static.customizeController.tutorialTexts3[tutorialIndex]);
            // An empty third text is set to GONE so it takes no space in the layout.
            if (tutorialTextView3.getText().length() == 0) {
                tutorialTextView3.setVisibility(View.GONE);
            }
            tutorialTextView4.setText(Static.customizeController.tutorialTexts4[tutorialIndex]);
            // The fourth line is forced visible on every page, whatever its content.
            tutorialTextView4.setVisibility(View.VISIBLE);
            if (tutorialBefore != null) {
                // The back arrow is hidden only on page 0, and only when the flag is set.
                // INVISIBLE keeps its space so the rest of the row does not shift. Because
                // showTutorial copies the flag, every page of one run sees the same value.
                if (tutorialIndex == 0 && getIntent().getBooleanExtra("noBackOnFirstScreen", false)) {
                    tutorialBefore.setVisibility(View.INVISIBLE);
                } else {
                    tutorialBefore.setVisibility(View.VISIBLE);
                }
            }
            // The drawable is resolved through the context of the root layout view rather than
            // through the activity directly.
            tutorialImage.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), Static.customizeController.tutorialImages[tutorialIndex]));
            // Up to nine dots map to pages 0 to 8, and dot i is filled when i equals tutorialIndex
            // + 1. For example, page 4 fills point5. Dots the layout lacks are skipped.
            for (int i = 1; i < 10; i++) {
                resID = getResources().getIdentifier("point" + i + "ImageView", "id", getPackageName());
                if (resID != 0) {
                    ImageView pointImageView = (ImageView) findViewById(resID);
                    if (pointImageView != null) {
                        if (i == tutorialIndex + 1) {
                            pointImageView.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), R.drawable.ic_pointfilled));
                        } else {
                            pointImageView.setImageDrawable(ContextCompat.getDrawable(layout.getContext(), R.drawable.ic_point));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each page is a separate activity instance pushed onto the back stack. The CLEAR_TOP exits
     * below remove those instances.
     */
    public void showTutorial (int tutorialIndex) {
        Intent intent = new Intent(this, TutorialActivityLinda.class);
        intent.putExtra("tutorialIndex", tutorialIndex);
        intent.putExtra("noBackOnFirstScreen", getIntent().getBooleanExtra("noBackOnFirstScreen", false));
        startActivity(intent);
        overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
    }

    public void onClicked (View view) {
        // The end check uses only the length of tutorialTexts. With 9 texts, pressing next on
        // index 8 leaves the tutorial.
        if (tutorialIndex >= Static.customizeController.tutorialTexts.length - 1) {
            if (Static.mainController.mainTutorial) {
                Static.mainController.shownTutorial = true;
                Static.mainController.mainTutorial = false;
                // This is the only exit that clears showProductSearchInfo, and saveOwnProfile is
                // called right after changing it. Going back from page 0 does not touch the
                // profile.
                Static.profileController.showProductSearchInfo = false;
                Static.profileController.saveOwnProfile();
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
        // Backing out from page 0 marks the main tutorial as shown, just as finishing does, but
        // leaves the profile unchanged.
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
     * Dot n opens page n - 1, matching the dot that onCreate fills.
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

    public void point7Clicked (View view) {
        this.showTutorial(6);
    }

    public void point8Clicked (View view) {
        this.showTutorial(7);
    }

    public void point9Clicked (View view) {
        this.showTutorial(8);
    }

}
