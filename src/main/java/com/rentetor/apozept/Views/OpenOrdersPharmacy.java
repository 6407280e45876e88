/*
 * Shows one open order as a row: pharmacy name, date, last status, an optional unread-message
 * badge, a pharmacy icon and a repeat-order button. init inflates open_orders_pharmacy and looks
 * up the optional views by id name, leaving absent ones null. setOrderData fills every view from
 * an OrderData and has to run before resetDate, which reads the stored order. The icon is
 * downloaded through Static.cachedDownloader and applied on the UI thread. The repeat button
 * starts RepeatOrderActivity for this order.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetor.apozept.Activities.RepeatOrderActivity;
import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Pharmacy.PharmacyInfo;
import com.rentetor.apozept.HelperClasses.CachedDownloaderCallback;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;

public class OpenOrdersPharmacy extends LinearLayout
{
    final String TAG = "OpenOrdersPharmacy";

    public TextView nameTextView;
    public TextView dateTextView;
    public TextView statusTextView;
    public RelativeLayout newMessageLayout;
    public TextView newMessageTextView;
    public TextView chatLabelTextView;
    public LinearLayout repeatOrderLayout;

    public OrderData orderData;

    public ImageView pharmacyImageView;

    public OpenOrdersPharmacy(Context context)
    {
        super(context);
        init(context, null, 0);
    }

    public OpenOrdersPharmacy(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OpenOrdersPharmacy(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr)
    {
        inflate(context, R.layout.open_orders_pharmacy, this);

        nameTextView = (TextView) findViewById(R.id.textViewName);
        dateTextView = (TextView) findViewById(R.id.textViewDate);
        statusTextView = (TextView) findViewById(R.id.textViewStatus);

        int layoutIdentifier = getResources().getIdentifier("newMessageLayout", "id", context.getPackageName());
        if (layoutIdentifier != 0)
            newMessageLayout = (RelativeLayout) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("newMessageTextView", "id", context.getPackageName());
        if (layoutIdentifier != 0)
            newMessageTextView = (TextView) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("chatLabelTextView", "id", context.getPackageName());
        if(layoutIdentifier != 0)
            chatLabelTextView = (TextView) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("pharmacyImageView", "id", context.getPackageName());
        if(layoutIdentifier != 0)
            pharmacyImageView = (ImageView) findViewById(layoutIdentifier);

        layoutIdentifier = getResources().getIdentifier("repeatOrderLayout", "id", context.getPackageName());
        if(layoutIdentifier != 0)
            repeatOrderLayout = (LinearLayout) findViewById(layoutIdentifier);
    }

    /**
     * Falls back to the numeric pharmacy id when no pharmacy info is found, so the name field is
     * never left unset.
     */
    public void setOrderData(final OrderData orderData)
    {
        this.orderData = orderData;

        PharmacyInfo pharmacyInfo = orderData.getOwnOrGeneralPharmacyInfo();

        if(pharmacyInfo != null)
            nameTextView.setText(pharmacyInfo.name);
        else
            nameTextView.setText(Integer.toString(orderData.pharmacyId));

        // With unread messages, the badge replaces the chat label. A count of zero changes neither
        // view.
        if (orderData.newMessageCount > 0)
        {
            if (chatLabelTextView != null)
                chatLabelTextView.setVisibility(GONE);

            if (newMessageLayout != null)
                newMessageLayout.setVisibility(VISIBLE);

            if (newMessageTextView != null)
                newMessageTextView.setText(String.valueOf(orderData.newMessageCount));
        }

        // LINDA puts the unread count after the date in the date line, rather than relying only on
        // the badge.
        if(Static.customizeController.pharmacyType == PharmacyType.LINDA)
        {
            String date = MainController.openOrdersDateFormat.format(orderData.timestamp);
            SpannableStringBuilder builder = new SpannableStringBuilder(date);

            if(orderData.newMessageCount > 0)
            {
                // begin marks where the appended text starts. Example: a 10-character date with 3
                // messages appends ", 3 Nachrichten", so begin is 10 and the bold span covers 12
                // up to the end.
                int begin = builder.length();
                if(orderData.newMessageCount == 1)
                    builder.append(", " + orderData.newMessageCount + " Nachricht");
                else
                    builder.append(", " + orderData.newMessageCount + " Nachrichten");
                int end = builder.length();

                // bold message count, skipping the leading ", "
                builder.setSpan(new StyleSpan(Typeface.BOLD), begin + 2, end, 0);
            }

            dateTextView.setText(builder);
        }
        else
        {
            dateTextView.setText(MainController.standardDateString(orderData.timestamp));
        }

        // getLastStatus must return a status; this line dereferences it with no null check.
        statusTextView.setText(orderData.getLastStatus().getDescription());

        // Skips the download when chatIcon is null, empty, or the literal text "null".
        if(pharmacyInfo != null && pharmacyInfo.chatIcon != null && !pharmacyInfo.chatIcon.isEmpty() && !pharmacyInfo.chatIcon.equals("null"))
        {
            if(pharmacyImageView != null)
            {
                // The cache key is the last path segment of the icon URL, so a URL ending in
                // "/icons/a.png" is cached as "a.png".
                String fileName = pharmacyInfo.chatIcon.substring(pharmacyInfo.chatIcon.lastIndexOf("/") + 1);
                Static.cachedDownloader.getCachedFileFromURL(fileName, pharmacyInfo.chatIcon, new CachedDownloaderCallback()
                {
                    @Override
                    public void onCallback(final byte[] file)
                    {
                        if (file != null)
                        {
                            // The views are updated through runOnUiThread because view changes
                            // must happen on the UI thread.
                            Static.actualActivity.runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(file, 0, file.length);

                                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                    // The radius is in pixels of the decoded bitmap. The image
                                    // view becomes visible only after an icon has loaded.
                                    roundedBitmapDrawable.setCornerRadius(40);
                                    pharmacyImageView.setImageDrawable(roundedBitmapDrawable);
                                    pharmacyImageView.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
            }
        }

        if(repeatOrderLayout != null)
        {
            // The listener uses the orderData parameter captured at this call. The noOrderItem
            // extra is added only when the order has no valid item.
            repeatOrderLayout.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intent = new Intent(Static.actualActivity, RepeatOrderActivity.class);
                    intent.putExtra("orderId", orderData.orderId);
                    if(!Static.mainController.checkIfAtLeastOneValidOrderItem(orderData.orderId))
                        intent.putExtra("noOrderItem", true);
                    Static.actualActivity.startActivity(intent);
                    Static.actualActivity.overridePendingTransition(R.anim.show_activity, R.anim.close_activity);
                }
            });
        }
    }

    /**
     * Rewrites the date with standardDateString for non-LINDA types. The LINDA date line is left
     * alone because it also carries the message count. It needs setOrderData to have run first.
     */
    public void resetDate()
    {
        if(Static.customizeController.pharmacyType != PharmacyType.LINDA)
        {
            dateTextView.setText(MainController.standardDateString(orderData.timestamp));
        }
    }
}
