/*
 * Drives the settings activity the way a user would. Each test taps rows by key through the
 * screen's root adapter, types into edit-text dialogs and presses OK, then checks toasts, the
 * saved shared preferences, the static fields on Hoot and the activities started. The @Before
 * method builds a fresh activity for every test, and the click, type and summaryShown helpers all
 * work on that instance. Started-activity queues are cleared between steps so each check sees only
 * the intent the last action caused.
 */
package com.jalvito.hoot.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, used through its list and dialogs as a user would. */
public class PreferencesTest extends HootTestBase {

  private Preferences settings;

  @Before
  public void openSettings() {
    settings = Robolectric.buildActivity(Preferences.class).setup().get();
  }

  /**
   * Finds the row's adapter position by identity with the preference of that key, then fires the
   * screen's item click there as a tap would; a key not in the list fails the test instead of
   * silently doing nothing.
   */
  private void click(String key) {
    PreferenceScreen screen = settings.getPreferenceScreen();
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if (screen.getRootAdapter().getItem(i) == settings.findPreference(key)) {
        screen.onItemClick(settings.getListView(), null, i, i);
        return;
      }
    }
    throw new AssertionError("no preference " + key);
  }

  private void type(String key, String text) {
    click(key);
    // The dialog is fetched only after the click, because clicking the row is what shows it; the
    // text then goes into the preference's own edit field, which that dialog holds, before OK
    // commits it.
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets queued main-looper work, such as change listeners and toasts, run before the caller
    // checks results.
    idle();
  }

  private String summaryShown(Preference pref) {
    // Binds a fresh row view for the preference, so the summary read reflects its current state
    // and not an earlier binding.
    View row = pref.getView(null, settings.getListView());
    return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
  }

  @Test
  public void nameAndNumberAreSavedAndTheSendScreenOpensWhenBothAreSet() {
    // A blank name is refused, and the toast still asks for a username.
    type("clientName", "   ");
    assertEquals("You still need to enter a username", ShadowToast.getTextOfLatestToast());

    type("clientName", "  ann lee ");
    assertEquals("ann lee", Hoot.username);
    assertEquals("You still need to enter your phone number", ShadowToast.getTextOfLatestToast());
    // The stored preference keeps the raw text with its spaces, while Hoot.username holds the
    // trimmed form, so the trimming happens on the way into the static field.
    assertEquals("  ann lee ", PreferenceManager.getDefaultSharedPreferences(app).getString("clientName", null));
    clearStartedActivities();

    type("clientNumber", "+1 (555) 123-4567");
    // Separators and the leading country 1 are stripped, so "+1 (555) 123-4567" becomes
    // "5551234567"; with a name already set, this completes setup and opens the send screen.
    assertEquals("5551234567", Hoot.userNumber);
    assertEquals(SendActivity.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    clearStartedActivities();

    click("start");
    assertEquals(SendActivity.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    // Exactly one start per tap: a second queued intent would mean the row fired twice.
    assertNull(shadowOf(settings).getNextStartedActivity());
  }

  @Test
  public void startWaitsForANumber() {
    // Setting only the static name, with no number, is enough for Start to refuse.
    Hoot.username = "Ann";
    clearStartedActivities();
    click("start");
    assertEquals("You still need to enter your phone number", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(settings).getNextStartedActivity());
  }

  @Test
  public void pushCheckboxSummariesFindOutMoreAndFeedback() {
    CheckBoxPreference push = (CheckBoxPreference) settings.findPreference("enablePush");
    // Push is on by default, and unchecking it changes both the row's summary and the stored
    // boolean.
    assertEquals(true, push.isChecked());
    assertEquals("Push notifications are enabled. Make sure Hoot is enabled in Urban Airship as well",
        summaryShown(push));
    click("enablePush");
    assertEquals("Push notifications are disabled", summaryShown(push));
    assertEquals(false, PreferenceManager.getDefaultSharedPreferences(app).getBoolean("enablePush", true));

    clearStartedActivities();
    click("findOutMorePref");
    // Opening the more-information page is a plain VIEW intent carrying the page address as its
    // data.
    Intent browser = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://www.product-site.example/", browser.getDataString());

    click("feedback");
    // Feedback goes out as a SEND intent addressed to the feedback address from resources.
    Intent mail = shadowOf(settings).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertArrayEquals(new String[] {app.getString(R.string.feedbackEmail)},
        mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
  }
}
