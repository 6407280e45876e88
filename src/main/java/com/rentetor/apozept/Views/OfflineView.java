/*
 * Inflates offline_view into itself and adds no behavior. init ignores attrs and defStyleAttr, so
 * XML attributes reach only the LinearLayout superclass.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rentetor.apozept.R;

public class OfflineView extends LinearLayout
{
    public OfflineView(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public OfflineView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OfflineView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        inflate(context, R.layout.offline_view, this);
    }
}
