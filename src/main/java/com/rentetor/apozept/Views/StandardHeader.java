/*
 * Header bar with a title, an optional info text, an optional right image button and an optional
 * rounded image beside the text. init inflates standard_header, binds title, rightButton and info
 * by R.id, and looks up imageView and textLinearLayout by name, leaving them null when the layout
 * lacks them. It then applies the StandardHeader XML attributes. After construction, callers
 * change the title or image and reach the button through getRightButton.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.R;

public class StandardHeader extends LinearLayout {

    LinearLayout textLinearLayout;
    TextView title;
    public TextView infoTextView;
    ImageButton rightButton;
    ImageView imageView;

    public StandardHeader(Context context) {
        super(context);
        init(context, null, 0);
    }

    public StandardHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public StandardHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.standard_header, this);

        title=findViewById(R.id.title);
        rightButton=findViewById(R.id.rightButton);
        infoTextView= findViewById(R.id.info);

        // A result of 0 means no such id exists, so the field stays null and setImage does
        // nothing.
        int id = getResources().getIdentifier("imageView", "id", context.getPackageName());
        if (id != 0)
            imageView = findViewById(id);

        id = getResources().getIdentifier("textLinearLayout", "id", context.getPackageName());
        if (id != 0)
            textLinearLayout = findViewById(id);

        // Only views inflated from XML receive attributes; the single-argument constructor passes
        // null, so the title and visibilities keep the layout's defaults.
        if (attrs != null) {
            // With 0 for both the default style attribute and the default style resource, values
            // come from the XML tag and any style it names, not from the defStyleAttr passed to
            // the constructor.
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.StandardHeader, 0, 0);
            try {
                // Indices into R.styleable.StandardHeader
                title.setText(array.getString(R.styleable.StandardHeader_headerTitle));

                // When the info text is shown, the title moves to left/start alignment to make
                // room; when it is not, the layout's alignment is kept.
                boolean infoVisible = array.getBoolean(R.styleable.StandardHeader_headerShowInfo, false);
                if (infoVisible) {
                    infoTextView.setVisibility(View.VISIBLE);
                    title.setGravity(Gravity.LEFT);
                    title.setTextAlignment(TEXT_ALIGNMENT_TEXT_START);
                }

                // The button is only ever made visible here, never hidden, and its image is always
                // set; an undefined headerRightImage returns null, which clears the drawable.
                boolean rightVisible = array.getBoolean(R.styleable.StandardHeader_headerShowRight, false);
                if (rightVisible)
                    rightButton.setVisibility(View.VISIBLE);

                rightButton.setImageDrawable(array.getDrawable(R.styleable.StandardHeader_headerRightImage));
            }
            catch (Exception e) {
                // Any failure skips the attributes not yet applied, and the header keeps what was
                // set before the failure.
                Log.e("StandardHeader", "There was an error loading attributes.");
            }
            finally {
                // Recycling returns the pooled TypedArray, so the array must not be read after
                // this point.
                array.recycle();
            }
        }
    }

    public ImageButton getRightButton()
    {
        return rightButton;
    }

    public void setTitle(String _title) {
        title.setText(_title);
    }

    /**
     * Does nothing when the layout has no image view. A bitmap is shown with 40 px rounded corners
     * and the text block moves left; null hides the image and centres the text block again.
     */
    public void setImage(Bitmap bitmap) {
        if (imageView != null) {
            if (bitmap != null) {
                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                drawable.setCornerRadius(40f);

                imageView.setImageDrawable(drawable);
                imageView.setVisibility(VISIBLE);

                if (textLinearLayout != null)
                    textLinearLayout.setGravity(Gravity.LEFT);
            } else {
                imageView.setVisibility(GONE);
                if (textLinearLayout != null)
                    textLinearLayout.setGravity(Gravity.CENTER);
            }
        }
    }
}
