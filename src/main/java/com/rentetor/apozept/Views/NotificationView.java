/*
 * Shows a notification as a pharmacy name above a message text. init inflates notification_view
 * and keeps both text views, which setValues fills.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.R;

public class NotificationView extends LinearLayout
{
    /**
     * A public flag starting at false. This class never reads or changes it.
     */
    public boolean alreadyClicked = false;

    TextView pharmacyTextView;
    TextView textTextView;

    public NotificationView(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public NotificationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public NotificationView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        inflate(context, R.layout.notification_view, this);

        pharmacyTextView = (TextView)findViewById(R.id.pharmacyTextView);
        textTextView = (TextView)findViewById(R.id.textTextView);
    }

    public void setValues(String pharmacyName, String text)
    {
        pharmacyTextView.setText(pharmacyName);
        textTextView.setText(text);
    }
}
