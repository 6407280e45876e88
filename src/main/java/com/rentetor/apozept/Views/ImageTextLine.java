/*
 * Builds a row with an icon, text and up to three separator lines (top, bottom, middle),
 * configured from XML attributes or through setValues. init inflates image_text_line and looks up
 * the separators by name, so layout variants without them leave those fields null. When attributes
 * are present, init passes them to setValues with the defaults shown. setValues skips any view
 * that is missing.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.R;

public class ImageTextLine extends LinearLayout
{
    TextView textView;
    ImageView imageView;
    LinearLayout mainLayout;

    // optional views, only present in some layouts
    View topLine;
    View bottomLine;
    View midLine;

    public ImageTextLine(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public ImageTextLine(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ImageTextLine(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        inflate(context, R.layout.image_text_line, this);

        textView = (TextView)findViewById(R.id.textView);
        imageView = (ImageView)findViewById(R.id.imageView);

        // getIdentifier returns 0 when no id of that name exists in the app, so the lookup happens
        // only for ids that exist. findViewById can still return null if this layout does not
        // contain the view.
        int topLineIdentifier = getResources().getIdentifier("topLine", "id", context.getPackageName());
        if (topLineIdentifier != 0)
            topLine = findViewById(topLineIdentifier);

        int bottomLineIdentifier = getResources().getIdentifier("bottomLine", "id", context.getPackageName());
        if (bottomLineIdentifier != 0)
            bottomLine = findViewById(bottomLineIdentifier);

        int midLineIdentifier = getResources().getIdentifier("midLine", "id", context.getPackageName());
        if (midLineIdentifier != 0)
            midLine = findViewById(midLineIdentifier);

        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);

        //set attributes
        if(attrs != null)
        {
            // Defaults for setValues: black line color, top and bottom lines shown, mid line
            // hidden.
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageTextLine, 0, 0);

            // Any exception from setValues is only printed, so a bad attribute leaves the row
            // partly set up. The finally block still recycles the TypedArray.
            try
            {
                setValues(attributes.getString(R.styleable.ImageTextLine_lineText), attributes.getDrawable(R.styleable.ImageTextLine_lineImage), attributes.getColor(R.styleable.ImageTextLine_lineSeparatorColor, Color.BLACK), attributes.getBoolean(R.styleable.ImageTextLine_lineShowTop, true), attributes.getBoolean(R.styleable.ImageTextLine_lineShowBottom, true), attributes.getDrawable(R.styleable.ImageTextLine_lineImageBackground), attributes.getBoolean(R.styleable.ImageTextLine_lineShowMid, false));
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                attributes.recycle();
            }

        }
    }

    /**
     * Colors every separator that exists with lineColor and shows or hides it (GONE, which takes
     * no space) according to its flag. A null bg keeps the main layout's current background
     * instead of clearing it.
     */
    public void setValues(String text, Drawable image, int lineColor, boolean showTopLine, boolean showBottomLine, Drawable bg, boolean showMidLine)
    {
        textView.setText(text);
        imageView.setImageDrawable(image);
        if(topLine != null)
        {
            topLine.setBackgroundColor(lineColor);
            if (showTopLine)
                topLine.setVisibility(View.VISIBLE);
            else
                topLine.setVisibility(View.GONE);
        }

        if(bottomLine != null)
        {
            bottomLine.setBackgroundColor(lineColor);
            if (showBottomLine)
                bottomLine.setVisibility(View.VISIBLE);
            else
                bottomLine.setVisibility(View.GONE);
        }

        if(midLine != null)
        {
            midLine.setBackgroundColor(lineColor);
            if (showMidLine)
                midLine.setVisibility(View.VISIBLE);
            else
                midLine.setVisibility(View.GONE);
        }

        if(mainLayout!= null && bg != null)
        {
            mainLayout.setBackground(bg);
        }
    }

    /**
     * Changes only the text. The icon, lines and background stay as they are.
     */
    public void setText(String text)
    {
        textView.setText(text);
    }
}
