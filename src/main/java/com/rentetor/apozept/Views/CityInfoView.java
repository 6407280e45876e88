/*
 * Shows a city's name in a single text view, with its state appended in parentheses when one is
 * set.
 */
package com.rentetor.apozept.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentetor.apozept.R;
import com.rentetor.apozept.models.CityInfo;

public class CityInfoView extends LinearLayout {

    public TextView nameTextView;

    public CityInfoView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CityInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CityInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }



    /**
     * Inflates city_info_view into this layout and caches its name view; every constructor calls
     * it.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Inflate layout
        View.inflate(context, R.layout.city_info_view, this);
        nameTextView = (TextView)findViewById(R.id.textViewName);
    }

    /**
     * E.g. city Essen with state NRW shows "Essen (NRW)", and with a null state just "Essen"; city
     * itself must not be null.
     */
    public void setCityInfo(CityInfo city){

        String cityName = city.city;
        if (city.state != null)
            cityName = cityName + " (" + city.state + ")";

        nameTextView.setText(cityName);
    }

}
