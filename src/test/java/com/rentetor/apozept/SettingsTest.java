/*
 * Opens settings from the home screen via "Hilfe & Info" and "Einstellungen" and turns the
 * always-branches switch on from its unchecked start. It checks that "Ändern" and "PAYBACK" lead
 * to SetNameActivity and PaybackSettingsActivity. It then checks that settings opened again show
 * the switch checked and that profileController.alwaysBranches is true.
 */
package com.rentetor.apozept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;

import com.rentetor.apozept.Activities.PaybackSettingsActivity;
import com.rentetor.apozept.Activities.Phone;
import com.rentetor.apozept.Activities.SetNameActivity;
import com.rentetor.apozept.Activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void alwaysBranchesIsKeptAcrossARestartAndNameAndPaybackOpen() throws Exception {
        Activity settings = open();
        SwitchCompat alwaysBranches = settings.findViewById(R.id.alwaysBranchesSwitch);
        assertFalse(alwaysBranches.isChecked());
        alwaysBranches.performClick();
        assertEquals(SetNameActivity.class, Phone.tap(settings, "Ändern").getClass());
        assertEquals(PaybackSettingsActivity.class, Phone.tap(settings, "PAYBACK").getClass());

        // The second open() takes the whole path from the home screen again, so the checked state
        // is what settings shows on a new visit.
        assertTrue(((SwitchCompat) open().findViewById(R.id.alwaysBranchesSwitch)).isChecked());
        assertTrue(Static.profileController.alwaysBranches);
    }

    static Activity open() throws Exception {
        Activity settings = Phone.tap(Phone.tap(Phone.homeScreen(), "Hilfe & Info"), "Einstellungen");
        assertEquals(SettingsActivity.class, settings.getClass());
        return settings;
    }
}
