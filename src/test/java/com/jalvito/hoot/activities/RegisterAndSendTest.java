package com.jalvito.hoot.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.Button;
import android.widget.TextView;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.model.HootMessage;

import hoot.json.response.ReceivedMessage;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** Registration, sending, and inviting those the server doesn't know. */
public class RegisterAndSendTest extends HootTestBase {

  private static final String ME = "5551234567";
  private static final String BOB = "5559876543";
  private static final byte[] AUDIO = {5, 6, 7, 8};

  private SendActivity send;

  private SharedPreferences prefs() {
    return PreferenceManager.getDefaultSharedPreferences(app);
  }

  /**
   * Returns null when the click started nothing, which is how a blocked action shows up in the
   * tests.
   */
  private Intent press(int button) {
    clearStartedActivities();
    send.findViewById(button).performClick();
    idle();
    return shadowOf(send).getNextStartedActivity();
  }

  private void pickContact(long id) {
    Intent picker = press(R.id.btnChooseContacts);
    // Feeds the picker's own intent back with the result, so the activity matches it to its
    // request; the data is a contacts URI ending in the contact's id.
    shadowOf(send).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
  }

  private void sendAndWait() throws Exception {
    press(R.id.btnSendMsg);
    Button sendButton = send.findViewById(R.id.btnSendMsg);
    // The label changes while sending and returns to Send when it is done, so the label is the
    // completion signal.
    waitFor(() -> "Send".equals(sendButton.getText().toString()));
    assertEquals("Message Sent!", ((TextView) send.findViewById(R.id.TextView01)).getText().toString());
  }

  @Test
  public void registersOnceAndAgainWhenTheNameChanges() throws Exception {
    startServer();
    saveSettings("аня", ME);
    send = startSendScreen().get();
    // A push key exists right after start, and no request for one is still pending.
    assertNotNull(Hoot.pushkey);
    assertEquals(false, Hoot.requestingApid);

    // Before registration finishes, choosing contacts starts nothing.
    assertEquals(null, press(R.id.btnChooseContacts));
    waitFor(() -> Hoot.registered);
    // The server receives the name with its first letter upper-cased, and this holds for a
    // non-Latin letter too.
    assertEquals("Аня", server.userName(ME));
    // Registration persists the server's id and a registered flag in preferences.
    long id = prefs().getLong("clientId", -1);
    assertTrue(id > 0);
    assertEquals(true, prefs().getBoolean("registered", false));
    assertNotNull(press(R.id.btnChooseContacts));

    shadowOf(send).clickMenuItem(0);
    Intent settings = shadowOf(send).getNextStartedActivity();
    assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
    // Simulates editing in settings: the new name is saved first, then the settings result is
    // delivered to the send screen.
    prefs().edit().putString("clientName", "bob smith  ").commit();
    shadowOf(send).receiveResult(settings, Activity.RESULT_OK, null);
    // Coming back from settings registers again: the edited name arrives trimmed and with a
    // capital first letter, and the stored id stays the same.
    waitFor(() -> "Bob smith".equals(server.userName(ME)));
    waitFor(() -> prefs().getLong("clientId", -1) == id);

    // A later start, from Settings alone, knows the user is registered: no CreateUser (its dialog).
    Hoot.userId = 0;
    // Clearing the static state makes the next start depend on the saved preferences alone.
    Hoot.registered = false;
    int dialogs = ShadowDialog.getShownDialogs().size();
    send = startSendScreen().get();
    assertNotNull(press(R.id.btnChooseContacts));
    // Counting the shown dialogs before and after is how a registration request, which shows its
    // own dialog, is detected.
    assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
  }

  @Test
  public void aMissingNameOrNumberOpensSettings() {
    // With nothing saved, the name check comes first.
    send = startSendScreen().get();
    assertEquals("Choose a username to get started. This is how your friends will identify your messages",
        ShadowToast.getTextOfLatestToast());
    assertEquals(Preferences.class.getName(),
        shadowOf(send).getNextStartedActivity().getComponent().getClassName());

    saveSettings("Ann", null);
    send = startSendScreen().get();
    // A name without a number gets the phone-number toast and opens settings again.
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("We couldn't figure out your phone number!"));
    assertEquals(Preferences.class.getName(),
        shadowOf(send).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void sendUploadsDeliversAndKeepsACopy() throws Exception {
    startServer();
    signedUp("Ann", ME);
    server.addUser(BOB, "Bob");
    phoneContacts().addContact(7, "Bob", BOB);
    send = startSendScreen().get();
    pickContact(7);
    // record writes AUDIO as the screen's recording and returns its file, whose name the upload
    // key is built from.
    File file = record(send, AUDIO);
    sendAndWait();

    // The bucket object is named hoot- followed by the local file name and holds the same bytes.
    assertArrayEquals(AUDIO, server.object("/hoot-audio/hoot-" + file.getName()));
    List<ReceivedMessage> inbox = server.inbox(BOB);
    assertEquals(1, inbox.size());
    assertEquals(ME, inbox.get(0).getSenderPhoneNumber());
    // The delivered URL starts with the base URL and that key; whatever follows the key is not
    // checked.
    assertTrue(inbox.get(0).getMessageUrl().startsWith(Hoot.BASE_URL + "hoot-audio/hoot-" + file.getName()));
    List<HootMessage> stored = HootFactory.getAllMessages(app);
    assertEquals(1, stored.size());
    // The kept copy is stored with the sender name Me and the user's own number.
    assertEquals("Me", stored.get(0).getSenderName());
    assertEquals(ME, stored.get(0).getSenderNumber());

    // A second message in the same minute (the clock stands still) is sent too; its copy matches the
    // first by toString() and is not stored again.
    record(send, AUDIO);
    sendAndWait();
    assertEquals(2, server.inbox(BOB).size());
    assertEquals(1, HootFactory.getAllMessages(app).size());
  }

  @Test
  public void sendWithoutRecipientOrAsAnUnknownSenderFails() throws Exception {
    startServer();
    saveSettings("Ann", ME);
    // Marks the user as registered under id 42, which the server does not know, so the server
    // rejects the send.
    prefs().edit().putLong("clientId", 42).putBoolean("registered", true).commit();
    phoneContacts().addContact(7, "Bob", BOB);
    send = startSendScreen().get();
    record(send, AUDIO);
    press(R.id.btnSendMsg);
    // With no recipient chosen, sending stops at a toast.
    assertEquals("Choose a recipient first", ShadowToast.getTextOfLatestToast());

    pickContact(7);
    press(R.id.btnSendMsg);
    Button sendButton = send.findViewById(R.id.btnSendMsg);
    // On failure the button shows Error... instead of returning to Send.
    waitFor(() -> "Error...".equals(sendButton.getText().toString()));
    assertEquals("Couldn't send file now. Try again later or download a new version of Hoot!",
        ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void contactsWithoutHootAreInvitedBySms() throws Exception {
    startServer();
    signedUp("Ann", ME);
    // Contact 8 has BOB's number, but the server was never told of BOB, so the send finds no
    // account for it.
    phoneContacts().addContact(8, "Cy", BOB);
    send = startSendScreen().get();
    pickContact(8);
    record(send, AUDIO);
    sendAndWait();

    // After the send, an invite dialog lists the recipients without an account, each starting with
    // the contact's name.
    AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Oh noes! These users don't have Hoot yet. Invite them!", shadowOf(invite).getTitle());
    assertEquals(1, invite.getListView().getCount());
    assertTrue(invite.getListView().getItemAtPosition(0).toString().startsWith("Cy"));
    // Checking the item and pressing the positive button sends an SMS to that contact's number,
    // with a text that begins with the sender's name.
    shadowOf(invite).clickOnItem(0);
    invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();

    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals(BOB, sms.getDestinationAddress());
    assertTrue(sms.getText().startsWith("Ann has sent you a voice message! "));
  }
}
