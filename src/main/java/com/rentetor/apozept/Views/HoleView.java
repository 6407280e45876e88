/*
 * Draws a see-through rectangular hole in a full-screen overlay. The constructor fixes the
 * rectangle once from the screen metrics, and onDraw clears it with a CLEAR-mode paint while
 * showHole is true. The context must be an Activity, because of the cast used to read the display
 * metrics.
 */
package com.rentetor.apozept.Views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

public class HoleView extends View
{
    private RectF rect;
    private Paint paint;
    private int radius;
    private boolean showHole = true;

    public HoleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // A software layer gives the view its own offscreen bitmap. This lets the CLEAR paint
        // erase the view's pixels to transparent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity)getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The margins are 20dp on each side, and the hole runs from 108dp to 228dp (120dp tall).
        // For example, with density 2 and a width of 1080px the rectangle is (40, 216, 1040, 456).
        rect = new RectF(20 * metrics.density, 108 * metrics.density, metrics.widthPixels - 20 * metrics.density, 228 * metrics.density);

        radius = 50;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setShowHole(boolean showHole)
    {
        this.showHole = showHole;
    }

    /**
     * View.draw paints the background before onDraw, so clearing the rectangle removes the
     * background there and shows what lies beneath.
     */
    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if(showHole)
            canvas.drawRect(rect, paint);
    }
}
