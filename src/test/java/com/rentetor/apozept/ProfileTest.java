/*
 * Robolectric tests of the prompts that follow choosing a pharmacy: the name prompt with the later
 * name changes, and the messages prompt with its switch. Both tests check the shared profile
 * controller and confirm that the state survives AppProcess.restart followed by AppHost.launch.
 * The name is also read back from the encrypted profile file. Navigation uses NewUser's helpers
 * (start, link, named, tap, click, back, next), whose click takes a button label.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.rentetor.apozept.Activities.LindaInformationActivity;
import com.rentetor.apozept.Activities.LindaInformationStartupActivity;
import com.rentetor.apozept.Activities.SetNameActivity;
import com.rentetor.apozept.Activities.SetProfileActivity;
import com.rentetor.apozept.Controllers.Connection.AppProcess;
import com.rentetor.apozept.Controllers.Files.FileController;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void nameIsAskedForOnceAndChangedFromHelpAndSettings() throws Exception {
        start();
        // For a new user, accepting the linked pharmacy's terms leads to the name prompt.
        Activity profile = accept(link("LND102"));
        assertEquals(SetProfileActivity.class, profile.getClass());
        // Neither back nor Weiter with an empty field closes the prompt, and no name is stored.
        profile.onBackPressed();
        assertFalse(profile.isFinishing());
        click(profile, "Weiter");
        assertFalse(profile.isFinishing());
        assertNull(Static.profileController.ownName);
        ((TextView) profile.findViewById(R.id.userNameEditText)).setText("Erika Muster");
        click(profile, "Weiter");
        assertTrue(profile.isFinishing());
        // Saving is asynchronous, so the test waits until the profile file holds the name.
        await(() -> "Erika Muster".equals(savedName()));

        // The next screen the app asks for on the home screen is declined, so the following back
        // reaches home without it.
        click(next(back(Static.mainActivity)), "Nein, danke");
        Activity help = tap(back(Static.mainActivity), "Hilfe & Info");
        Activity name = tap(help, "Erika Muster");
        assertEquals(SetNameActivity.class, name.getClass());
        assertEquals("Erika Muster", ((TextView) name.findViewById(R.id.userNameEditText)).getText().toString());
        // Clearing the field and saving keeps the screen open, so an empty name is refused here as
        // well.
        click(name, "Löschen");
        click(name, "Speichern");
        assertFalse(name.isFinishing());
        ((TextView) name.findViewById(R.id.userNameEditText)).setText("Erika Schmidt");
        click(name, "Speichern");
        assertTrue(name.isFinishing());
        await(() -> "Erika Schmidt".equals(savedName()));
        // The settings screen offers the same name screen through its change entry.
        assertEquals(SetNameActivity.class, tap(tap(help, "Einstellungen"), "Ändern").getClass());

        // After a restart the changed name is loaded again from storage.
        AppProcess.restart();
        AppHost.launch();
        assertEquals("Erika Schmidt", Static.profileController.ownName);
    }

    @Test
    public void lindaMessagesAreAskedForOnceAndSwitchedInLindaInformation() throws Exception {
        // named brings the user past the name prompt, and the next screen is the messages prompt.
        Activity prompt = named("LND102");
        assertEquals(LindaInformationStartupActivity.class, prompt.getClass());
        click(prompt, "Ja, gerne");
        assertTrue(prompt.isFinishing());
        await(() -> Static.profileController.lindaMessagesAllowed);
        // Once the prompt is answered, returning home asks for no further screen.
        back(Static.mainActivity);
        assertFalse(asked());

        Activity information = tap(tap(Static.mainActivity, "Hilfe & Info"), "LINDA Informationen");
        assertEquals(LindaInformationActivity.class, information.getClass());
        SwitchCompat messages = information.findViewById(R.id.messageSwitch);
        assertTrue(messages.isChecked());
        // The switch shows the earlier yes and is turned off by a click.
        messages.performClick();
        await(() -> !Static.profileController.lindaMessagesAllowed);

        // After a restart, the switched-off state is loaded and the startup prompt is not due
        // again.
        AppProcess.restart();
        AppHost.launch();
        assertFalse(Static.profileController.lindaMessagesAllowed);
        assertFalse(Static.profileController.showLindaInformationStartup);
    }

    /**
     * Reads the name straight from the encrypted profile file and gives null while that file
     * cannot be loaded.
     */
    static String savedName() {
        JSONObject profile = FileController.loadEncryptedJson("profile.dat");
        return profile == null ? null : profile.optString("ownName");
    }
}
