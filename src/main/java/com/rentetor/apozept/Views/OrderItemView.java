/*
 * Shows one order entry inside a FrameLayout inflated from order_item_view and turns taps on it
 * into calls on an OrderItemViewDelegate. The owner assigns the public orderItem and delegate
 * fields after construction. The listeners read both fields only when tapped, so they can be set
 * or swapped later. Taps on the text, image or product labels are routed by the item's type, and
 * the close controls report a removal. The plus and minus buttons change orderItem.quantity in
 * place and redraw it through showQuantity.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rentetor.apozept.Controllers.Order.OrderItem;
import com.rentetor.apozept.R;

public class OrderItemView extends FrameLayout {

    public ScrollView scrollView;
    public LinearLayout mainLayout;
    public TextView textView;
    public TextView quantityTextView;
    public TextView quantityOnlyTextView;
    public TextView textView2;
    public ImageView imageView;
    public ImageView closeImageView;
    public ImageButton closeButton;
    public ImageButton incButton;
    public ImageButton decButton;
    public TextView productNameTextView;
    public TextView productPznTextView;
    public TextView productEanTextView;
    public TextView productUnitTextView;
    public LinearLayout quantityLayout;
    public LinearLayout quantityOnlyLayout;
    public View bottomLineView;

    /**
     * The entry being shown. The listeners read it at tap time, and the quantity buttons change
     * its quantity field directly, so the owner sees the new count in the same object.
     */
    public OrderItem orderItem;
    /**
     * Receiver of the tap callbacks; the close listeners skip their call while it is null.
     */
    public OrderItemViewDelegate delegate;

    public OrderItemView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public OrderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public OrderItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Writes the current quantity into both quantity labels so they stay in step; when quantity is
     * null the labels keep whatever text they had.
     */
    public void showQuantity() {
        if (orderItem.quantity != null) {
            quantityTextView.setText(Integer.toString(orderItem.quantity));
            quantityOnlyTextView.setText(Integer.toString(orderItem.quantity));
        }
    }

    /**
     * Inflates the layout into this view and binds the child views. Every constructor ends here,
     * so views built in code and views built from XML get the same wiring.
     */
    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        inflate(context, R.layout.order_item_view, this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        textView = (TextView) findViewById(R.id.textView);
        imageView = (ImageView) findViewById(R.id.imageView);
        mainLayout = (LinearLayout) findViewById(R.id.mainLayout);

        // Optional children are looked up by resource name. getIdentifier returns 0 when the app
        // has no id with that name, and then the field stays null instead of findViewById being
        // called with 0. The same pattern repeats for each optional child below.
        int bottomLineViewResourceId = this.getResources().getIdentifier("bottomLineView", "id", context.getPackageName());
        if (bottomLineViewResourceId != 0) {
            bottomLineView = findViewById(bottomLineViewResourceId);
        }

        int closeButtonResourceId = this.getResources().getIdentifier("closeButton", "id", context.getPackageName());
        if (closeButtonResourceId != 0) {
            closeButton = (ImageButton) findViewById(closeButtonResourceId);
        }

        int closeImageViewResourceId = this.getResources().getIdentifier("closeImageView", "id", context.getPackageName());
        if (closeImageViewResourceId != 0) {
            closeImageView = (ImageView) findViewById(closeImageViewResourceId);
        }

        int textView2ResourceId = this.getResources().getIdentifier("textView2", "id", context.getPackageName());
        if (textView2ResourceId != 0) {
            textView2 = (TextView) findViewById(textView2ResourceId);
        }

        int quantityTextViewResourceId = this.getResources().getIdentifier("quantityTextView", "id", context.getPackageName());
        if (quantityTextViewResourceId != 0) {
            quantityTextView = (TextView) findViewById(quantityTextViewResourceId);
        }

        int quantityOnlyTextViewResourceId = this.getResources().getIdentifier("quantityOnlyTextView", "id", context.getPackageName());
        if (quantityOnlyTextViewResourceId != 0) {
            quantityOnlyTextView = (TextView) findViewById(quantityOnlyTextViewResourceId);
        }

        int decButtonResourceId = this.getResources().getIdentifier("decButton", "id", context.getPackageName());
        if (decButtonResourceId != 0) {
            decButton = (ImageButton) findViewById(decButtonResourceId);
        }

        int incButtonResourceId = this.getResources().getIdentifier("incButton", "id", context.getPackageName());
        if (incButtonResourceId != 0) {
            incButton = (ImageButton) findViewById(incButtonResourceId);
        }

        int productNameTextViewResourceId = this.getResources().getIdentifier("productNameTextView", "id", context.getPackageName());
        if (productNameTextViewResourceId != 0) {
            productNameTextView = (TextView) findViewById(productNameTextViewResourceId);
        }

        int productPznTextViewResourceId = this.getResources().getIdentifier("productPznTextView", "id", context.getPackageName());
        if (productPznTextViewResourceId != 0) {
            productPznTextView = (TextView) findViewById(productPznTextViewResourceId);
        }

        int productEanTextViewResourceId = this.getResources().getIdentifier("productEanTextView", "id", context.getPackageName());
        if (productEanTextViewResourceId != 0) {
            productEanTextView = (TextView) findViewById(productEanTextViewResourceId);
        }

        int productUnitTextViewResourceId = this.getResources().getIdentifier("productUnitTextView", "id", context.getPackageName());
        if (productUnitTextViewResourceId != 0) {
            productUnitTextView = (TextView) findViewById(productUnitTextViewResourceId);
        }

        int quantityLayoutResourceId = this.getResources().getIdentifier("quantityLayout", "id", context.getPackageName());
        if (quantityLayoutResourceId != 0) {
            quantityLayout = (LinearLayout) findViewById(quantityLayoutResourceId);
        }

        int quantityOnlyLayoutResourceId = this.getResources().getIdentifier("quantityOnlyLayout", "id", context.getPackageName());
        if (quantityOnlyLayoutResourceId != 0) {
            quantityOnlyLayout = (LinearLayout) findViewById(quantityOnlyLayoutResourceId);
        }

        // One listener is shared by the content views and dispatches on orderItem.type: a "text"
        // item goes to textClicked, "jpg" to imageClicked and "ePrescription" to
        // ePrescriptionClicked, while any other type does nothing.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderItem != null) {
                    if (orderItem.type.equals("text")) {
                        delegate.textClicked(orderItem);
                    } else if (orderItem.type.equals("jpg")) {
                        delegate.imageClicked(orderItem);
                    } else if (orderItem.type.equals("ePrescription")) {
                        delegate.ePrescriptionClicked(orderItem);
                    }
                }
            }
        };

        // The free-text view and the image view use the same dispatcher, so the routing depends
        // only on the item's type, not on which view was tapped.
        textView.setOnClickListener(clickListener);
        imageView.setOnClickListener(clickListener);

        productNameTextView.setOnClickListener(clickListener);
        productPznTextView.setOnClickListener(clickListener);
        productEanTextView.setOnClickListener(clickListener);
        productUnitTextView.setOnClickListener(clickListener);

        // Either close control may be absent from the layout, so each is wired only when found;
        // both report the same closeClicked event.
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null && orderItem != null) {
                        delegate.closeClicked(orderItem);
                    }
                }
            });
        }

        if (closeImageView != null) {
            closeImageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (delegate != null && orderItem != null) {
                        delegate.closeClicked(orderItem);
                    }
                }
            });
        }

        // Raises the count by one with no ceiling, then redraws both labels, so 3 becomes 4.
        incButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                orderItem.quantity = orderItem.quantity + 1;
                showQuantity();
            }
        });

        // The count never drops below 1: at 2 a tap gives 1, and at 1 the tap is ignored and the
        // labels are not redrawn.
        decButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderItem.quantity > 1) {
                    orderItem.quantity = orderItem.quantity - 1;
                    showQuantity();
                }
            }
        });
    }
}
