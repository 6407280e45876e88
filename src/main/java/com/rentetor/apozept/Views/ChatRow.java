/*
 * Renders one order chat message as a bubble row. setOrderMessage picks name, colors and bubble by
 * sender, places the bubble left or right with mirrored margins, fills the content by message type
 * (status text, plain text, picture thumbnail, pickup QR code or EAN-13 barcode), and sets the
 * date. While the message is still uploading, the row shows a spinner or the uploading text color
 * and registers itself as the message's upload observer through a weak reference, so
 * orderMessageUploaded can undo that later. Taps on the picture or the pickup code go to the
 * delegate.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Customize.PharmacyType;
import com.rentetor.apozept.Controllers.Order.OrderData;
import com.rentetor.apozept.Controllers.Order.OrderMessage;
import com.rentetor.apozept.Controllers.Order.OrderMessageType;
import com.rentetor.apozept.Controllers.Order.OrderMessageUploadObserver;
import com.rentetor.apozept.MainController;
import com.rentetor.apozept.R;
import com.rentetor.apozept.Static;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

public class ChatRow extends RelativeLayout implements OrderMessageUploadObserver{

    public TextView nameTextView;
    public TextView chatTextView;
    public TextView dateTextView;
    public ImageView bubbleImageView;
    public RelativeLayout baseLayout;
    public ImageView chatImageView;
    public ProgressBar chatLoadingView;
    public ImageView pickupCodeImageView;
    public ImageView pickupCodeZoom;

    /**
     * These three are looked up by name at runtime; each stays null when the layout has no such
     * id, so every use must check for null.
     */
    public LinearLayout paybackLinearLayout;
    public ImageView eanCodeImageView;
    public TextView eanCodeTextView;

    /**
     * Receives taps on the picture and the pickup code; while null, those taps do nothing.
     */
    public ChatRowDelegate delegate;
    public OrderMessage orderMessage;

    public ChatRow(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ChatRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ChatRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }
    /**
     * Called by every constructor, so all view fields are set before setOrderMessage can run.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Inflate layout
        View.inflate(context, R.layout.chat_row, this);
        nameTextView = (TextView)findViewById(R.id.nameTextView);
        chatTextView = (TextView)findViewById(R.id.chatTextView);
        dateTextView = (TextView)findViewById(R.id.dateTextView);

        bubbleImageView = (ImageView)findViewById(R.id.bubbleImageView);
        baseLayout = (RelativeLayout)findViewById(R.id.baseLayout);
        chatImageView = (ImageView)findViewById(R.id.chatImageView);
        chatLoadingView = (ProgressBar)findViewById(R.id.chatLoadingView);
        pickupCodeImageView = (ImageView)findViewById(R.id.pickupCodeImageView);
        pickupCodeZoom = (ImageView)findViewById(R.id.pickupCodeZoom);

        // getIdentifier returns 0 for a missing resource, which skips the lookup and leaves the
        // field null.
        int paybackLinearLayoutId = getResources().getIdentifier("paybackLinearLayout", "id", context.getPackageName());
        if (paybackLinearLayoutId != 0)
            paybackLinearLayout = (LinearLayout)findViewById(paybackLinearLayoutId);

        int eanCodeImageViewId = getResources().getIdentifier("eanCodeImageView", "id", context.getPackageName());
        if (eanCodeImageViewId != 0)
            eanCodeImageView = (ImageView)findViewById(eanCodeImageViewId);

        int eanCodeTextViewId = getResources().getIdentifier("eanCodeTextView", "id", context.getPackageName());
        if (eanCodeTextViewId != 0)
            eanCodeTextView = (TextView)findViewById(eanCodeTextViewId);
    }


    /**
     * orderData supplies the pharmacy name shown for SYSTEM and PHARMACY messages and is passed on
     * when a thumbnail must be loaded.
     */
    public void setOrderMessage(final OrderMessage orderMessage, OrderData orderData){

        this.orderMessage = orderMessage;

        // Only the LINDA and ADG pharmacy types also tint the message text and links in the
        // sender's color; other types leave the text color unchanged.
        boolean colorText = (    Static.customizeController.pharmacyType == PharmacyType.LINDA
                              || Static.customizeController.pharmacyType == PharmacyType.ADG);
        // Alle Nachrichten außer den eigenen stehen links
        boolean swapPositions = true;

        // Hidden up front so the payback block appears only when the EANCODE case shows it again.
        if (paybackLinearLayout != null)
            paybackLinearLayout.setVisibility(GONE);
        switch (orderMessage.from){
            // The only sender that clears swapPositions.
            case USER:

                nameTextView.setText("Ich:");
                nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatUser));
                if (colorText) {
                    chatTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatUser));
                    chatTextView.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorChatUser));
                }

                bubbleImageView.setImageResource(R.drawable.my_bubble);
                swapPositions = false;
                break;

            // SYSTEM and PHARMACY both show the pharmacy name from orderData and differ only in
            // color and bubble; a sender outside these three cases keeps the defaults and is laid
            // out on the left.
            case SYSTEM:

                nameTextView.setText(orderData.getOwnOrGeneralPharmacyInfo().name+":");
                nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatApozept));
                if (colorText) {
                    chatTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatApozept));
                    chatTextView.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorChatApozept));
                }

                bubbleImageView.setImageResource(R.drawable.apozept_bubble);
                break;

            case PHARMACY:

                nameTextView.setText(orderData.getOwnOrGeneralPharmacyInfo().name+":");
                nameTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatPharmacy));
                if (colorText) {
                    chatTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatPharmacy));
                    chatTextView.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.colorChatPharmacy));
                }

                bubbleImageView.setImageResource(R.drawable.pharmacy_bubble);
                break;
        }

        // The margins set below go into these params and are applied after the branch; the side
        // next to the bubble's screen edge gets the short margin and the other side the long one.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)baseLayout.getLayoutParams();

        // Nachrichten der anderen links
        if (swapPositions){

            baseLayout.setGravity(Gravity.LEFT);

            // For ADG the date is indented by 52 dp on the bubble's side and aligned with it, e.g.
            // 104 px at density 2; other types align the date to the opposite side.
            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                ViewGroup.MarginLayoutParams dateParams = (ViewGroup.MarginLayoutParams)dateTextView.getLayoutParams();

                dateParams.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics()), 0, 0, 0);
                dateTextView.setLayoutParams(dateParams);
                dateTextView.setGravity(Gravity.LEFT);
            }
            else
                dateTextView.setGravity(Gravity.RIGHT);

            params.setMargins(
                getResources().getDimensionPixelSize(R.dimen.margin_chatShortSide),
                getResources().getDimensionPixelSize(R.dimen.margin_chatTop),
                getResources().getDimensionPixelSize(R.dimen.margin_chatLongSide),
                getResources().getDimensionPixelSize(R.dimen.margin_chatBottom));
        }
        // Eigene Nachrichten rechts
        else{
            baseLayout.setGravity(Gravity.RIGHT);

            // Same as the left case, with the 52 dp inset moved to the right margin.
            if (Static.customizeController.pharmacyType == PharmacyType.ADG) {
                ViewGroup.MarginLayoutParams dateParams = (ViewGroup.MarginLayoutParams) dateTextView.getLayoutParams();

                dateParams.setMargins(0, 0, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 52, getResources().getDisplayMetrics()), 0);

                dateTextView.setLayoutParams(dateParams);
                dateTextView.setGravity(Gravity.RIGHT);
            }
            else
                dateTextView.setGravity(Gravity.LEFT);

            params.setMargins(
                getResources().getDimensionPixelSize(R.dimen.margin_chatLongSide),
                getResources().getDimensionPixelSize(R.dimen.margin_chatTop),
                getResources().getDimensionPixelSize(R.dimen.margin_chatShortSide),
                getResources().getDimensionPixelSize(R.dimen.margin_chatBottom));
        }

        baseLayout.setLayoutParams(params);

        // Inhalt setzen
        switch (orderMessage.type) {
            // Shows the description of the order state, not the message field.
            case ORDERSTATUS:
                chatTextView.setText(orderMessage.orderState.getDescription());
                break;

            case TEXT:
                chatTextView.setText(orderMessage.message);
                break;

            // The thumbnail is checked again right after loadThumbnail, so if it is still null the
            // row shows a fallback text instead of the image; taps on the image pass the message
            // to the delegate.
            case PICTURE:

                // Bild nachladen
                if (orderMessage.thumbnail == null)
                    orderMessage.loadThumbnail(orderData);

                // Bild ist da -> Bild setzen
                if (orderMessage.thumbnail != null) {
                    // Both visibilities are set in each branch, so the result doesn't depend on
                    // what the layout or an earlier call left.
                    chatTextView.setVisibility(GONE);
                    chatImageView.setVisibility(VISIBLE);

                    chatImageView.setImageBitmap(orderMessage.thumbnail);

                    chatImageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (delegate != null)
                                delegate.imageClicked(orderMessage);

                        }
                    });


                    // Kein Bild vorhanden -> Textfeld mit Info setzen
                } else {
                    chatTextView.setVisibility(VISIBLE);
                    chatImageView.setVisibility(GONE);
                    chatTextView.setText("Bild liegt bei der Apotheke vor");
                }

                break;

            case PICKUPCODE:
                pickupCodeImageView.setVisibility(VISIBLE);
                pickupCodeZoom.setVisibility(VISIBLE);
                // fromHtml treats the newline as plain whitespace and the br as the line break,
                // which puts the underlined label on its own line; a missing text key gives an
                // empty string.
                String text = orderMessage.additionalData.optString("text", "") + "\n<br><u>Weitere Infos</u>";
                chatTextView.setText(Html.fromHtml(text));

                final String pickupCode = orderMessage.additionalData.optString("pickUpCode", "");

                // An empty pickUpCode skips the QR code, so no new bitmap is set.
                if (!pickupCode.isEmpty()) {
                    MultiFormatWriter writer = new MultiFormatWriter();
                    try {

                        // Density is bucketed: values from 1.5 up to 2 become 1.5, others are
                        // floored, e.g. 2.625 becomes 2 and 3.5 becomes 3.
                        float density = getResources().getDisplayMetrics().density;

                        if (density >= 1.5 && density < 2)
                            density = 1.5f;
                        else
                            density = (float)Math.floor(density);

                        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
                        hints.put(EncodeHintType.MARGIN, 1);

                        // The square side in pixels is 4 + 46 * density, rounded: 73 for bucket
                        // 1.5, 96 for 2, 142 for 3; the margin hint keeps the quiet zone at one
                        // module.
                        BitMatrix matrix = writer.encode(pickupCode, BarcodeFormat.QR_CODE, Math.round(4.0f + 46.0f * density), Math.round(4.0f + 46.0f * density), hints);

                        Bitmap pickupCodeBitmap = new BarcodeEncoder().createBitmap(matrix);

                        pickupCodeImageView.setImageBitmap(pickupCodeBitmap);

                        // The QR image and the zoom icon both report the same code to the
                        // delegate.
                        pickupCodeImageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (delegate != null)
                                    delegate.pickupCodeClicked(pickupCode);

                            }
                        });

                        pickupCodeZoom.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (delegate != null)
                                    delegate.pickupCodeClicked(pickupCode);

                            }
                        });
                    } catch (WriterException e) {
                        e.printStackTrace();
                    }
                }
                break;


            case EANCODE:

                // Rows whose layout lacks the payback block show nothing for this type, not even
                // the message text.
                if (paybackLinearLayout == null)
                    break;

                paybackLinearLayout.setVisibility(VISIBLE);

                chatTextView.setText(orderMessage.message);

                String eanCode = orderMessage.additionalData.optString("eanCode", "");

                MultiFormatWriter writer = new MultiFormatWriter();
                try {

                    float density = getResources().getDisplayMetrics().density;

                    if (density >= 1.5 && density < 2)
                        density = 1.5f;
                    else
                        density = (float)Math.floor(density);

                    Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);

                    // The bitmap is 200 x 120 times the density bucket, e.g. 600 x 360 px at
                    // density 3; content the writer rejects throws WriterException or
                    // IllegalArgumentException, and then neither the image nor the code text is
                    // updated.
                    BitMatrix matrix = writer.encode(eanCode, BarcodeFormat.EAN_13, Math.round(200.0f * density), Math.round(120.0f * density), hints);

                    Bitmap eanCodeBitmap = new BarcodeEncoder().createBitmap(matrix);

                    eanCodeImageView.setImageBitmap(eanCodeBitmap);
                    eanCodeTextView.setText(eanCode);

                } catch (WriterException | IllegalArgumentException e) {
                    e.printStackTrace();
                }

                break;
        }


        // While uploading, pictures get the spinner and other types the uploading text color; the
        // weak reference lets the message notify this row later without keeping it alive.
        if (orderMessage.isUploading)
        {
            if (orderMessage.type == OrderMessageType.PICTURE){
                chatLoadingView.setVisibility(VISIBLE);
            }
            else{
                chatTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatTextUploading));
            }

            orderMessage.uploadObserver = new WeakReference<>(this);
        }
        else{
            chatLoadingView.setVisibility(GONE);
        }

        // LINDA formats the timestamp with the main controller's chatDateFormat; other types use
        // standardDateString, which resetDate can apply again.
        if (Static.customizeController.pharmacyType == PharmacyType.LINDA)
            dateTextView.setText(Static.mainController.chatDateFormat.format(orderMessage.timestamp));
        else
            dateTextView.setText(MainController.standardDateString(orderMessage.timestamp));
    }

    /**
     * Rewrites the date from the bound message's timestamp; LINDA rows keep the date set in
     * setOrderMessage. setOrderMessage must have run first, or orderMessage is null.
     */
    public void resetDate()
    {
        if (Static.customizeController.pharmacyType != PharmacyType.LINDA)
            dateTextView.setText(MainController.standardDateString(orderMessage.timestamp));
    }

    /**
     * Hides the spinner and sets the text to the user chat color for every pharmacy type, whatever
     * color setOrderMessage had used; the passed message is not consulted.
     */
    @Override
    public void orderMessageUploaded(OrderMessage orderMessage) {
        chatLoadingView.setVisibility(GONE);
        chatTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorChatUser));

    }
}
