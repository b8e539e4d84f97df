/*
 * Tests choosing contacts on the send screen, reply and reply all, and the message list's context
 * menu. Each test starts with contacts Bob and Cy. storeFromBob stores an unread message from Bob
 * to Cy and to a number not in contacts. recipientsOf builds a send screen from a started intent
 * and reads its recipient buttons. select fires a context menu item for a given message id.
 */
package com.jalvito.hoot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.android.providers.contacts.PhoneContactsProvider;

import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.model.HootMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing contacts, reply and reply all, and the message list's context menu. */
public class ContactsTest extends HootTestBase {

  /**
   * Cy's number plus one absent from contacts, so that recipient shows as an Unknown entry.
   */
  private static final String[] RECIPIENTS = {"5552220000", "5559990000"};

  @Before
  public void addContacts() {
    PhoneContactsProvider contacts = phoneContacts();
    contacts.addContact(7, "Bob", "5551110000");
    contacts.addContact(8, "Cy", "5552220000");
  }

  private long storeFromBob() {
    // The audio path is a local file that does not exist, which is why playing it later fails.
    return ContentUris.parseId(storeMessage("5551110000", "Bob", "/sdcard/bob", false,
        System.currentTimeMillis(), RECIPIENTS, 3));
  }

  private static String[] buttons(ViewGroup row) {
    // Every child of the row must be a Button, or the cast throws ClassCastException.
    String[] texts = new String[row.getChildCount()];
    for (int i = 0; i < texts.length; i++) {
      texts[i] = ((Button) row.getChildAt(i)).getText().toString();
    }
    return texts;
  }

  private static String[] recipientsOf(Intent started) {
    // Setting up a new SendActivity with the intent lets its startup read the reply data.
    SendActivity send = Robolectric.buildActivity(SendActivity.class, started).setup().get();
    return buttons(send.findViewById(R.id.contactsRow));
  }

  private static void select(MessagesActivity list, int itemId, long messageId) {
    // The message id travels as the row id; the view is null and the position 0.
    final ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, 0, messageId);
    // The override hands the handler the menu info built above.
    list.onContextItemSelected(new RoboMenuItem(itemId) {
      @Override
      public ContextMenu.ContextMenuInfo getMenuInfo() {
        return info;
      }
    });
  }

  @Test
  public void aPickedContactBecomesARecipientButtonThatATapRemoves() {
    startServer();
    signedUp("Al", "5550001111");
    ActivityController<SendActivity> screen = startSendScreen();
    SendActivity send = screen.get();
    // Drops intents left from setup, so the next one taken is the picker's.
    clearStartedActivities();
    Button choose = send.findViewById(R.id.btnChooseContacts);

    choose.performClick();
    Intent picker = shadowOf(send).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, picker.getAction());
    assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.getData());
    // Answers the picker as if the user chose contact 8, which is Cy.
    shadowOf(send).receiveResult(picker, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));

    ViewGroup row = send.findViewById(R.id.contactsRow);
    assertEquals("Cy", String.join(",", buttons(row)));
    assertEquals("Choose More Contacts", choose.getText().toString());

    // Tapping the only recipient button removes it; with no recipients left, sending is refused
    // with a toast.
    row.getChildAt(0).performClick();
    assertEquals(0, row.getChildCount());
    send.findViewById(R.id.btnSendMsg).performClick();
    assertEquals("Choose a recipient first", ShadowToast.getTextOfLatestToast());

    // Turning the phone makes a new screen: no buttons there, and no hidden recipients either.
    choose.performClick();
    // Picks Cy again before recreating, so the empty row afterwards shows the choice did not carry
    // over.
    shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/contacts/8")));
    send = screen.recreate().get();
    assertEquals(0, ((ViewGroup) send.findViewById(R.id.contactsRow)).getChildCount());
    // Clears the earlier toast, so the assertion can pass only on a new one.
    ShadowToast.reset();
    send.findViewById(R.id.btnSendMsg).performClick();
    assertEquals("Choose a recipient first", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void replyAddsTheSenderAndReplyAllAlsoEveryRecipient() {
    // Started only to get past the licence; the screen itself is not used.
    startSendScreen();
    long id = storeFromBob();

    HootMessage.reply(app, id);
    // reply starts the activity from the application context, so the intent is read from the
    // application's shadow.
    Intent reply = shadowOf(app).getNextStartedActivity();
    assertTrue(reply.hasCategory("REPLY"));
    assertEquals("Bob", String.join(",", recipientsOf(reply)));

    HootMessage.replyAll(app, id);
    Intent replyAll = shadowOf(app).getNextStartedActivity();
    assertTrue(replyAll.hasCategory("REPLY_ALL"));
    // Reply all lists the original recipients in their stored order, with the unknown number
    // labelled, and adds the sender last.
    assertEquals("Cy,Unknown: [5559990000],Bob", String.join(",", recipientsOf(replyAll)));
  }

  @Test
  public void contextMenuPlaysAndShowsDetails() throws Exception {
    long id = storeFromBob();
    MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class).setup().get();

    select(list, R.id.playMenu, id);
    AlertDialog play = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Bob", shadowOf(play).getTitle());
    // Playback finishes off the main thread, so the test polls until the failure text for the
    // missing file appears.
    waitFor(() -> ((TextView) play.findViewById(R.id.txtLower)).getText().toString()
        .startsWith("Could not play message: /sdcard/bob"));

    select(list, R.id.viewDetails, id);
    AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("From Bob", shadowOf(details).getTitle());
    assertTrue(((TextView) details.findViewById(R.id.txtDialogTimeSent)).getText().length() > 0);
    assertEquals("Cy,Unknown: [5559990000]",
        String.join(",", buttons(details.findViewById(R.id.recipients))));

    // The message was stored unread, so the open-mail icon after idling shows the context menu
    // actions marked it read.
    idle();
    assertEquals(R.drawable.mail_open,
        imageShown(list.getListAdapter().getView(0, null, list.getListView()), R.id.imgIcon));
  }

  @Test
  public void contextMenuRepliesAndDeletes() {
    long id = storeFromBob();
    MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    // Clears intents from setup, so the first one taken is the reply's.
    clearStartedActivities();

    select(list, R.id.reply, id);
    Intent reply = shadowOf(list).getNextStartedActivity();
    assertEquals(SendActivity.class.getName(), reply.getComponent().getClassName());
    assertTrue(reply.hasCategory("REPLY"));
    // -1 is only the default for a missing message_id extra.
    assertEquals(id, reply.getLongExtra("message_id", -1));
    select(list, R.id.replyAll, id);
    assertTrue(shadowOf(list).getNextStartedActivity().hasCategory("REPLY_ALL"));

    select(list, R.id.delete, id);
    // Deleting empties both the list's adapter and the stored messages.
    assertEquals(0, list.getListAdapter().getCount());
    assertEquals(0, HootFactory.getAllMessages(app).size());
  }
}
