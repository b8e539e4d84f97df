/*
 * Checks how the message list renders stored messages and how its menu deletes read ones. Send
 * times are set relative to now, so the relative time labels are predictable. Rows are built
 * straight from the adapter by position.
 */
package com.jalvito.hoot.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The message list's rows, and deleting read messages. */
public class MessageListTest extends HootTestBase {

  /**
   * One hour in milliseconds: 3,600,000.
   */
  private static final long HOUR = 3600 * 1000L;

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void rowsShowNewestFirstWithNameOrNumberTimeLengthAndIcons() {
    long now = System.currentTimeMillis();
    storeMessage("5551110000", "Bob", "http://localhost:8888/hoot-audio/hoot-1", false,
        now - 48 * HOUR, new String[] {"5552220000", "5553330000", "5554440000"}, 5);
    // An empty name makes the row show the sender's number. A single recipient leaves the
    // recipients text invisible.
    storeMessage("5556660000", "", "/sdcard/recording", true, now - HOUR,
        new String[] {"5550000001"}, 1);

    MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class).setup().get();
    assertEquals(2, list.getListAdapter().getCount());

    // Position 0 is the message sent one hour ago, although it was stored second, so rows are
    // ordered by send time, newest first.
    View newest = list.getListAdapter().getView(0, null, list.getListView());
    assertEquals("5556660000", text(newest, R.id.txtName));
    assertEquals("sent 1 hour ago", text(newest, R.id.txtTimestamp));
    assertEquals("1 second", text(newest, R.id.txtLength));
    assertEquals(View.INVISIBLE, newest.findViewById(R.id.txtRecipients).getVisibility());
    assertEquals(R.drawable.mail_open, imageShown(newest, R.id.imgIcon));
    assertEquals(R.drawable.play_dialog_22, imageShown(newest, R.id.imgPlay));

    // This message is unread and its audio is a remote URL, so it gets closed mail and the
    // download icon instead of open mail and play.
    View older = list.getListAdapter().getView(1, null, list.getListView());
    assertEquals("Bob", text(older, R.id.txtName));
    assertEquals("sent 2 days ago", text(older, R.id.txtTimestamp));
    assertEquals("5 seconds", text(older, R.id.txtLength));
    // Three recipients give " to 3 others", with the leading space part of the text.
    assertEquals(" to 3 others", text(older, R.id.txtRecipients));
    assertEquals(R.drawable.mail_closed, imageShown(older, R.id.imgIcon));
    assertEquals(R.drawable.download_dialog_22, imageShown(older, R.id.imgPlay));
  }

  @Test
  public void deleteReadRemovesOnlyReadMessagesAndCountsThem() {
    long now = System.currentTimeMillis();
    storeMessage("5551110000", "Bob", "/sdcard/a", true, now - 3 * HOUR, null, 2);
    storeMessage("5551110000", "Bob", "/sdcard/b", true, now - 2 * HOUR, null, 2);
    storeMessage("5552220000", "Cy", "http://localhost:8888/hoot-audio/c", false, now - HOUR, null, 2);
    MessagesActivity list = Robolectric.buildActivity(MessagesActivity.class).setup().get();

    // Item id 1 is the delete-read action. Two of the three stored messages are read, and the
    // toast counts them.
    shadowOf(list).clickMenuItem(1);
    assertEquals("Deleted 2 messages", ShadowToast.getTextOfLatestToast());
    assertEquals(1, HootFactory.getAllMessages(app).size());
    assertEquals("Cy", HootFactory.getAllMessages(app).get(0).getSenderName());

    // One more read message checks the singular form of the toast.
    storeMessage("5551110000", "Bob", "/sdcard/d", true, now, null, 2);
    shadowOf(list).clickMenuItem(1);
    assertEquals("Deleted 1 message", ShadowToast.getTextOfLatestToast());
  }
}
