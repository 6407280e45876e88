/*
 * Builds a menu tile with a title, image, optional background containers, a spacer and a
 * new-message badge. init inflates image_text_tile and finds the optional views by id name, so
 * fields for views absent from the layout stay null. Only the two-argument constructor reads XML
 * attributes, and it also looks up titleImageView and imageOverlay, so the other constructors
 * leave those null. setImage and setMessageCount update the tile afterwards, with setImage
 * behaving differently for the ADG pharmacy type.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class ImageTextTile extends RelativeLayout
{
    public TextView title;
    public ImageView image;
    public ImageView titleImageView;
    public ImageView imageOverlay;
    public View spacerView;

    public RelativeLayout layoutLinda;
    public LinearLayout layout;
    public RelativeLayout newMessageCountLayout;
    public TextView newMessageTextView;

    public ImageTextTile(Context context)
    {
        super(context);
        init(context);
    }

    public ImageTextTile(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);

        //set attributes
        if(attrs != null)
        {
            TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ImageTextTile, 0, 0);

            try
            {
                title.setText(attributes.getString(R.styleable.ImageTextTile_tileTitle));
                // 0xFF000001 serves as a marker for "attribute not set": the text color is applied
                // only when the returned color differs from it. An explicit Color.BLACK is
                // therefore still applied.
                if(attributes.getColor(R.styleable.ImageTextTile_tileTextColor, 0xFF000001) != 0xFF000001)
                    title.setTextColor(attributes.getColor(R.styleable.ImageTextTile_tileTextColor, Color.BLACK));
                if(attributes.getColor(R.styleable.ImageTextTile_tileBackgroundColor, 0xFF000001) != 0xFF000001)
                {
                    title.setBackgroundColor(attributes.getColor(R.styleable.ImageTextTile_tileBackgroundColor, Color.BLACK));
                    if (layout != null)
                        layout.setBackgroundColor(attributes.getColor(R.styleable.ImageTextTile_tileBackgroundColor, Color.BLACK));
                    if (layoutLinda != null)
                        layoutLinda.setBackgroundColor(attributes.getColor(R.styleable.ImageTextTile_tileBackgroundColor, Color.BLACK));
                }
                // AppCompatResources allows vector drawables here. A missing resource gives id 0,
                // which sets no image.
                int imageResourceId = attributes.getResourceId(R.styleable.ImageTextTile_tileImage, 0);
                if (imageResourceId != 0)
                    image.setImageDrawable(AppCompatResources.getDrawable(getContext(), imageResourceId));
                // The drawable is read twice: once to test for null and once to apply it.
                if(attributes.getDrawable(R.styleable.ImageTextTile_tileImageBackground) != null)
                    image.setBackground(attributes.getDrawable(R.styleable.ImageTextTile_tileImageBackground));
                // If both containers exist, layoutLinda's color wins because it is set last.
                // Without tileSpacerColor, the spacer gets the container's drawing-cache background
                // color.
                if(spacerView != null)
                {
                    if(layout != null)
                        spacerView.setBackgroundColor(attributes.getColor(R.styleable.ImageTextTile_tileSpacerColor, layout.getDrawingCacheBackgroundColor()));
                    if(layoutLinda != null)
                        spacerView.setBackgroundColor(attributes.getColor(R.styleable.ImageTextTile_tileSpacerColor, layoutLinda.getDrawingCacheBackgroundColor()));
                }

                // These views are looked up only here, so tiles built without attributes have a
                // null titleImageView.
                int imageIdentifier = getResources().getIdentifier("titleImageView", "id", context.getPackageName());
                if (imageIdentifier != 0)
                    titleImageView = (ImageView) findViewById(imageIdentifier);

                imageIdentifier = getResources().getIdentifier("imageOverlay", "id", context.getPackageName());
                if (imageIdentifier != 0)
                    imageOverlay = (ImageView) findViewById(imageIdentifier);
            }
            catch(Exception e)
            {
                // On error, only a log line is written and the tile keeps whatever was set before
                // the failure.
                Log.e("ImageTextTile", "There was an error loading attributes.");
            }
            finally
            {
                attributes.recycle();
            }

        }
    }

    public ImageTextTile(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context)
    {
        inflate(context, R.layout.image_text_tile, this);
        title = (TextView) findViewById(R.id.title);
        image = (ImageView) findViewById(R.id.image);
        newMessageCountLayout = (RelativeLayout) findViewById(R.id.newMessageCountLayout);
        newMessageTextView = (TextView) findViewById(R.id.newMessageTextView);

        int layoutIdentifier = getResources().getIdentifier("layout", "id", context.getPackageName());
        if (layoutIdentifier != 0)
            layout = (LinearLayout) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("layoutLinda", "id", context.getPackageName());
        if (layoutIdentifier != 0)
            layoutLinda = (RelativeLayout) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("spacerView", "id", context.getPackageName());
        if (layoutIdentifier != 0)
            spacerView = findViewById(layoutIdentifier);
    }

    /**
     * A count of zero or less hides the badge. A positive count shows it with the number, so 3
     * displays "3".
     */
    public void setMessageCount(int messagesCount)
    {
        if(messagesCount > 0)
        {
            newMessageCountLayout.setVisibility(VISIBLE);
            newMessageTextView.setText(String.valueOf(messagesCount));
        }
        else
        {
            newMessageCountLayout.setVisibility(GONE);
        }
    }

    /**
     * For ADG, a null bitmap shows the placeholder in the main image and hides titleImageView; a
     * bitmap shows the menu icon with the bitmap beside it. ADG needs both image and
     * titleImageView. For other pharmacy types, the bitmap replaces the title text and null brings
     * the text back. If titleImageView is null, nothing changes.
     */
    public void setImage(Bitmap bitmap, Integer placeholderId)
    {
        if(Static.customizeController.pharmacyType == PharmacyType.ADG)
        {
            if(image != null && titleImageView != null)
            {
                if(bitmap == null)
                {
                    image.setImageDrawable(getResources().getDrawable(placeholderId));
                    titleImageView.setImageDrawable(null);
                    titleImageView.setVisibility(GONE);
                }
                else
                {
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu_white));
                    titleImageView.setImageBitmap(bitmap);
                    titleImageView.setVisibility(VISIBLE);
                }
            }
        }
        else if(titleImageView != null)
        {
            if (bitmap != null)
            {
                title.setVisibility(GONE);
                titleImageView.setImageBitmap(bitmap);
                titleImageView.setVisibility(VISIBLE);
            }
            else
            {
                title.setVisibility(VISIBLE);
                titleImageView.setImageBitmap(null);
                titleImageView.setVisibility(GONE);
            }
        }
    }
}
