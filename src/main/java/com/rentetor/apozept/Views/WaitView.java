/*
 * A LinearLayout whose only content is the wait_view layout, inflated by every constructor; it
 * holds no state of its own.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.rentetor.apozept.R;

public class WaitView extends LinearLayout {
    public WaitView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WaitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WaitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * The layout's children are attached to this view itself, and attrs and defStyleAttr are not
     * applied here.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.wait_view, this);
    }
}
