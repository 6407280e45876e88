/*
 * Covers the first start. Registration must yield an account id and login token, write three files
 * and store no plain token. A restarted process, whose Static is new but whose files remain, must
 * log in with the same account and token. The second test walks the tutorial pages with next, back
 * and a dot jump, checking texts, image and dots on each page, and ends at pharmacy selection.
 */
package com.rentetor.apozept;

import static com.rentetor.apozept.NewUser.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentetor.apozept.Activities.SelectPharmacyActivity;
import com.rentetor.apozept.Activities.TutorialActivityLinda;
import com.rentetor.apozept.Controllers.Connection.AppProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

    @Test
    public void firstStartRegistersAndTheNextStartLogsInWithTheSavedAccount() throws Exception {
        Activity tutorial = start();
        String account = Static.connectionController.userAccountId, token = Static.connectionController.loginToken;
        assertNotNull(account);
        // These three files must exist after registration.
        for (String file : new String[] {"pk.dat", "own.k", "user.dat"}) {
            assertTrue(file, tutorial.getFileStreamPath(file).exists());
        }
        // ISO-8859-1 maps every byte to one char, so any file content can be searched for the
        // token text.
        String saved = new String(Files.readAllBytes(tutorial.getFileStreamPath("user.dat").toPath()), StandardCharsets.ISO_8859_1);
        // The token must not appear in plain text in the saved file.
        assertFalse(saved.contains(token));
        assertFalse(Static.showOfflineView);

        // The restart keeps the files but not Static, so the account and token below can only come
        // from saved data.
        AppProcess.restart();
        AppHost.launch();
        await(AppProcess::loggedIn);
        assertEquals(account, Static.connectionController.userAccountId);
        assertEquals(token, Static.connectionController.loginToken);
        assertFalse(Static.showOfflineView);
    }

    @Test
    public void tutorialPagesLeadToTheHomeScreenAndPharmacySelection() throws Exception {
        Activity page = start();
        assertPage(page, 0);
        // On the first page the back control is invisible rather than gone.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tutorialBefore).getVisibility());
        page = tap(page, "Weiter");
        assertPage(page, 1);
        page.findViewById(R.id.tutorialBefore).performClick();
        page = AppHost.follow(page);
        assertPage(page, 0);
        // Dots are numbered from 1 and pages from 0, so dot 8 jumps to page index 7.
        page.findViewById(R.id.point8ImageView).performClick();
        page = AppHost.follow(page);
        assertPage(page, 7);
        assertEquals(View.VISIBLE, page.findViewById(R.id.tutorialBefore).getVisibility());

        // "Weiter" on the last page leaves the tutorial for pharmacy selection and marks the
        // tutorial as shown.
        Activity selection = tap(page, "Weiter");
        assertEquals(SelectPharmacyActivity.class, selection.getClass());
        assertTrue(Static.mainController.shownTutorial);
    }

    static void assertPage(Activity page, int index) {
        assertEquals(TutorialActivityLinda.class, page.getClass());
        // Each text must match the controller's array entry at the page index.
        assertEquals(Static.customizeController.tutorialTexts[index], ((TextView) page.findViewById(R.id.tutorialTextView1)).getText().toString());
        assertEquals(Static.customizeController.tutorialTexts2[index], ((TextView) page.findViewById(R.id.tutorialTextView2)).getText().toString());
        assertEquals(Static.customizeController.tutorialTexts4[index], ((TextView) page.findViewById(R.id.tutorialTextView4)).getText().toString());
        assertEquals(Static.customizeController.tutorialImages[index], shadowOf(((ImageView) page.findViewById(R.id.tutorialImage)).getDrawable()).getCreatedFromResId());
        // Exactly one of the nine dots, number index + 1, is filled; for index 7 that is dot 8.
        for (int dot = 1; dot <= 9; dot++) {
            ImageView view = page.findViewById(page.getResources().getIdentifier("point" + dot + "ImageView", "id", page.getPackageName()));
            assertEquals(dot == index + 1 ? R.drawable.ic_pointfilled : R.drawable.ic_point, shadowOf(view.getDrawable()).getCreatedFromResId());
        }
    }
}
