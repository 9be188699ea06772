/*
 * Tests StartActivity's routing. On a first run it starts WizardActivity and finishes itself, and
 * once the tutorial is marked completed a new instance starts HomeActivity instead.
 */
package it.zalvora.pikablink.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import it.zalvora.pikablink.AppTest;
import it.zalvora.pikablink.utils.H;

public class StartActivityTest extends AppTest {

    @Test
    public void opensTheTutorialOnAFirstRunAndHomeOnceItIsCompleted() {
        StartActivity first = Robolectric.setupActivity(StartActivity.class);
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The mark is made through the first activity. A freshly built second instance must pick
        // it up when it is created.
        H.markTutorialCompleted(first);
        StartActivity later = Robolectric.setupActivity(StartActivity.class);
        assertEquals(HomeActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }
}
