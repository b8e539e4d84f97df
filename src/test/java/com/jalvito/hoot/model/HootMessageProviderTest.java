/*
 * Uses the content resolver to exercise the message provider. An insert returns a row URI under
 * CONTENT_URI, a query lists newest first, a row URI reads, updates and deletes one row, and a
 * live-folders URI exposes messages with the sender as the name. Unknown URIs, and an insert on a
 * single-row URI, throw IllegalArgumentException. An insert carrying only a sender gets defaults
 * for every other column, and the caller's ContentValues is left as it was passed.
 */
package com.jalvito.hoot.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.HootTestBase;

import org.junit.Before;
import org.junit.Test;

/** The message store through its URIs, and the defaults an insert fills in. */
public class HootMessageProviderTest extends HootTestBase {

  private ContentResolver resolver;

  @Before
  public void resolver() {
    resolver = app.getContentResolver();
  }

  /**
   * Inserts a row with only a sender and send time; the other columns take the provider's
   * defaults.
   */
  private Uri insert(String sender, long timeSent) {
    ContentValues values = new ContentValues();
    values.put("sender", sender);
    values.put("timeSent", timeSent);
    return resolver.insert(Hoot.Hoots.CONTENT_URI, values);
  }

  @Test
  public void messagesAreStoredReadUpdatedAndDeletedThroughTheirUris() {
    Uri first = insert("5551110000", 1000);
    Uri second = insert("5552220000", 2000);
    // The returned URI is CONTENT_URI with the new row's id appended.
    assertEquals(Hoot.Hoots.CONTENT_URI + "/" + first.getLastPathSegment(), first.toString());

    Cursor all = resolver.query(Hoot.Hoots.CONTENT_URI, HootMessageProvider.PROJECTION, null, null, null);
    assertEquals(2, all.getCount());
    all.moveToFirst();
    // The default order puts the later timeSent first, so the row sent at 2000 comes before the
    // one sent at 1000.
    assertEquals("5552220000", all.getString(all.getColumnIndex("sender")));

    ContentValues read = new ContentValues();
    read.put("isRead", true);
    // Updating through a row URI touches exactly one row, and the boolean reads back as 1.
    assertEquals(1, resolver.update(first, read, null, null));
    Cursor one = resolver.query(first, new String[] {"isRead"}, null, null, null);
    one.moveToFirst();
    assertEquals(1, one.getInt(0));

    Cursor folder = resolver.query(Uri.parse("content://com.jalvito.hoot.Hoot/live_folders/messages"),
        new String[] {"_id", "name"}, null, null, null);
    folder.moveToFirst();
    // The live folder puts the sender into its name column.
    assertEquals("5552220000", folder.getString(1));

    assertEquals(1, resolver.delete(second, null, null));
    assertEquals(1, resolver.query(Hoot.Hoots.CONTENT_URI, null, null, null, null).getCount());
  }

  @Test
  public void typesAndUnknownUris() {
    assertEquals("messages", resolver.getType(Hoot.Hoots.CONTENT_URI));
    assertEquals("message", resolver.getType(Uri.withAppendedPath(Hoot.Hoots.CONTENT_URI, "3")));
    assertEquals("messages", resolver.getType(Uri.parse("content://com.jalvito.hoot.Hoot/live_folders/messages")));

    Uri unknown = Uri.parse("content://com.jalvito.hoot.Hoot/people");
    // Each call must throw with a message starting "Unknown URI", and reaching the line after run
    // fails the test; insert is refused on a single-message URI even though other operations
    // accept that URI.
    for (Runnable call : new Runnable[] {
        () -> resolver.getType(unknown),
        () -> resolver.query(unknown, null, null, null, null),
        () -> resolver.insert(Uri.withAppendedPath(Hoot.Hoots.CONTENT_URI, "3"), new ContentValues()),
        () -> resolver.delete(unknown, null, null)}) {
      try {
        call.run();
        throw new AssertionError("accepted " + unknown);
      } catch (IllegalArgumentException expected) {
        assertTrue(expected.getMessage().startsWith("Unknown URI"));
      }
    }
  }

  @Test
  public void insertFillsDefaultsWithoutTouchingTheCallersValues() {
    ContentValues values = new ContentValues();
    values.put("sender", "5551110000");
    long before = System.currentTimeMillis();
    Uri uri = resolver.insert(Hoot.Hoots.CONTENT_URI, values);
    // The caller's object still holds only the sender after the insert, so the defaults were not
    // written into it.
    assertEquals(1, values.size());

    Cursor c = resolver.query(uri, HootMessageProvider.PROJECTION, null, null, null);
    c.moveToFirst();
    // A missing timeSent defaults to the insert time, so it is at least the time read just before.
    assertTrue(c.getLong(c.getColumnIndex("timeSent")) >= before);
    // A new message starts as new and unread, not own and not archived, with length and parent 0
    // and empty strings for its text columns.
    assertEquals(1, c.getInt(c.getColumnIndex("isNew")));
    assertEquals(0, c.getInt(c.getColumnIndex("isRead")));
    assertEquals(0, c.getInt(c.getColumnIndex("isOwn")));
    assertEquals(0, c.getInt(c.getColumnIndex("archived")));
    assertEquals(0, c.getInt(c.getColumnIndex("length")));
    assertEquals(0, c.getInt(c.getColumnIndex("parentId")));
    assertEquals("", c.getString(c.getColumnIndex("audioUrl")));
    assertEquals("", c.getString(c.getColumnIndex("senderName")));
    assertEquals("", c.getString(c.getColumnIndex("recipients")));
  }
}
