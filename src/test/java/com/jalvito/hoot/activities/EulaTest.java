/*
 * Checks the licence flow on the send screen. The first start shows the licence title and text.
 * Accept closes the dialog and keeps the screen, and a second start shows nothing. Refuse, or Back
 * on the dialog, finishes the activity, and since neither saves acceptance, the dialog shows again
 * on the next start.
 */
package com.jalvito.hoot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The licence shows on the first start; Accept is remembered, Refuse or Back closes the app. */
public class EulaTest extends HootTestBase {

  @Test
  public void acceptIsRememberedAcrossStarts() {
    SendActivity first = Robolectric.buildActivity(SendActivity.class).setup().get();
    AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
    assertEquals(app.getString(R.string.eula_text), shadowOf(eula).getMessage());

    eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertFalse(eula.isShowing());
    assertFalse(first.isFinishing());

    // Resetting forgets the earlier dialog, so a null latest dialog proves the second start showed
    // none.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(SendActivity.class).setup();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void refuseOrBackClosesTheAppAndAsksAgainNextTime() {
    SendActivity refused = Robolectric.buildActivity(SendActivity.class).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(refused.isFinishing());

    SendActivity backed = Robolectric.buildActivity(SendActivity.class).setup().get();
    AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(eula.isShowing());
    // Back on a cancelable dialog cancels it, which runs the cancel listener that finishes the
    // activity.
    eula.onBackPressed();
    idle();
    assertTrue(backed.isFinishing());
  }
}
