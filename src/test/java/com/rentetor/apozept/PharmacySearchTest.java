package com.rentetor.apozept;

import static com.rentetor.apozept.PharmacyUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Views.SelectPharmacyView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PharmacySearchTest {

    @Test
    public void searchByText() throws Exception {
        Activity a = startNew();
        assertEquals(SelectPharmacyActivity.class, a.getClass());
        type(a, R.id.searchEditText, "Apotheke", EditorInfo.IME_ACTION_NONE);
        tap(a, "Suchen");
        LinearLayout list = a.findViewById(R.id.pharmaciesLinearLayout);
        await(() -> list.getChildCount() > 0);
        AppHost.screenshot(a, "j6-search");
        for (int i = 0; i < list.getChildCount(); i++) {
            SelectPharmacyView row = (SelectPharmacyView) list.getChildAt(i);
            System.out.println("ROW " + row.nameTextView.getText() + " | " + row.addressTextView.getText() + " | " + row.cityTextView.getText()
                    + " | " + row.openingInfoTextView.getText() + " pb=" + row.paybackImageView.getVisibility()
                    + " ds=" + row.deliveryServiceImageView.getVisibility() + " pp=" + row.paypalMeImageView.getVisibility());
        }
    }
}
