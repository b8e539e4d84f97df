package com.jalvito.hoot.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.s3.impl.AmazonS3FileStorageImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Refreshing the message list, playing a message, and a received push. */
public class ReceiveMessagesTest extends HootTestBase {

  /**
   * Ten-digit numbers already in the cleaned form the app keeps, for the user and two senders;
   * only ANN is added as a phone contact.
   */
  private static final String ME = "5551000001";
  private static final String ANN = "5552000002";
  private static final String BEN = "5553000003";
  /**
   * Arbitrary bytes; tests compare downloaded local files with them to prove the full content
   * arrived.
   */
  private static final byte[] AUDIO = {9, 8, 7, 6, 5};

  /**
   * Every player the app creates, in creation order; the last one is the one in use.
   */
  private final List<MediaPlayer> players = new ArrayList<>();

  @Before
  public void standIns() {
    startServer();
    phoneContacts().addContact(1, "Ann", ANN);
    // The device's player accepts the downloaded file, which the app opens by its descriptor.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    // Recording each creation lets tests wait for a new player by watching the list's size.
    ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
  }

  /** The user signed up earlier and opens the app, which loads their settings. */
  private void signedUpAndStarted() {
    signedUp("Me", ME);
    startSendScreen();
    // Drops the intents startup caused, so later checks see only what the test itself triggered.
    clearStartedActivities();
  }

  /** Another phone's app uploads a recording; gives its URL in the bucket. */
  private String uploaded() throws Exception {
    // The temporary file is removed when the JVM exits; it holds AUDIO, and the saved object's URL
    // is returned for use as a message's audio address.
    File file = Files.createTempFile("5552000002-", "").toFile();
    file.deleteOnExit();
    Files.write(file.toPath(), AUDIO);
    return new AmazonS3FileStorageImpl().saveMessage(file);
  }

  private static String text(View view) {
    return ((TextView) view).getText().toString();
  }

  private MessagesActivity openList() {
    return Robolectric.buildActivity(MessagesActivity.class).setup().get();
  }

  private boolean playing() {
    // False while no player exists yet, so it can be polled from the very start.
    return !players.isEmpty() && players.get(players.size() - 1).isPlaying();
  }

  @Test
  public void refreshAddsMessagesFromContactsAndStrangers() throws Exception {
    signedUpAndStarted();
    // Both messages are addressed to ME, and only ANN is in the phone's contacts.
    server.send(server.addUser(ANN, "Ann"), "http://localhost:8888/hoot-audio/a", 3, ME);
    server.send(server.addUser(BEN, "Ben"), "http://localhost:8888/hoot-audio/b", 4, ME);

    MessagesActivity list = openList();
    // The refresh finishes off the main thread, so the test waits for its completion toast before
    // reading the list.
    waitFor(() -> "2 new messages".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("2 new messages", list.getTitle().toString());
    assertEquals(2, list.getListAdapter().getCount());
    HashSet<String> names = new HashSet<>();
    for (int i = 0; i < 2; i++) {
      names.add(text(list.getListAdapter().getView(i, null, list.getListView())
          .findViewById(R.id.txtName)));
    }
    // Rows show the contact's name when the number is in the phone book and the bare number
    // otherwise: ANN's row shows the contact name and BEN's row shows the number itself.
    assertEquals(new HashSet<>(Arrays.asList("Ann", BEN)), names);
  }

  @Test
  public void refreshNeedsARegisteredUserTheServerKnows() throws Exception {
    // With no settings saved, the list refuses to refresh and sends the user to Preferences.
    MessagesActivity list = openList();
    assertEquals("You need to register first! Enter your information to get started",
        ShadowToast.getTextOfLatestToast());
    assertEquals(Preferences.class.getName(),
        shadowOf(list).getNextStartedActivity().getComponent().getClassName());

    // An id the server never issued makes the refresh end with the try-again toast.
    Hoot.userId = 42;
    openList();
    waitFor(() -> "Failed to get new messages. Try again later!"
        .equals(ShadowToast.getTextOfLatestToast()));
  }

  @Test
  public void tappingARowDownloadsPlaysAndMarksItRead() throws Exception {
    signedUpAndStarted();
    // An unread message from ANN whose audio URL still points at the server.
    storeMessage(ANN, "Ann", uploaded(), false, System.currentTimeMillis(),
        new String[] {ME}, 5);
    MessagesActivity list = openList();
    long id = list.getListAdapter().getItemId(0);
    View row = list.getListAdapter().getView(0, null, list.getListView());

    // The first tap shows the player dialog titled with the sender's name, downloads the audio and
    // starts playback.
    list.onListItemClick(list.getListView(), row, 0, id);
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    assertEquals("Ann", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    waitFor(this::playing);

    HootMessage played = HootFactory.getMessageById(app, id);
    assertTrue(played.getIsRead());
    // After playback the stored audio URL has been replaced by a local path whose file holds
    // exactly the uploaded bytes.
    String local = played.getAudioUrl();
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(local).toPath()));
    // Exactly one row is both read and no longer new, so marking a message read also clears its
    // new flag.
    assertEquals(1, app.getContentResolver()
        .query(Hoot.Hoots.CONTENT_URI, null, "isRead=1 AND isNew=0", null, null).getCount());
    row = list.getListAdapter().getView(0, null, list.getListView());
    // Rebinding the row shows the open-mail icon and the dialog play icon now that the message is
    // read.
    assertEquals(R.drawable.mail_open, imageShown(row, R.id.imgIcon));
    assertEquals(R.drawable.play_dialog_22, imageShown(row, R.id.imgPlay));

    // Each later play reads the stored copy, and Stop ends it.
    for (int i = 0; i < 30; i++) {
      // Each round must create a new player; waiting on the count keeps a round from checking the
      // previous player.
      int made = players.size();
      list.onListItemClick(list.getListView(), row, 0, id);
      waitFor(() -> players.size() > made);
      assertTrue(playing());
      pressStop();
      assertFalse(playing());
    }

    // Stop while the audio is still coming (the server answers once let go), in a new list.
    long later = ContentUris.parseId(storeMessage(BEN, "Ben", uploaded(), false,
        System.currentTimeMillis() + 1000, new String[] {ME}, 2));
    MessagesActivity again = openList();
    // Stop is pressed while the server's monitor is held, so it lands before any audio arrives;
    // once the lock is released the download still completes and the stored URL becomes a local
    // path.
    synchronized (server) {
      again.onListItemClick(again.getListView(),
          again.getListAdapter().getView(0, null, again.getListView()), 0, later);
      pressStop();
    }
    waitFor(() -> !HootFactory.getMessageById(app, later).getAudioUrl().startsWith("http"));
  }

  private static void pressStop() {
    // Stop is the dialog's negative button; idling lets its handlers finish before the caller
    // checks playback.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
  }

  @Test
  public void pushShowsStoresPlaysAndReplies() throws Exception {
    signedUpAndStarted();
    // A push is a broadcast restricted to the app's package, carrying the sender, date, uploaded
    // URL, a '#'-separated recipients list and the length as text.
    app.sendBroadcast(new Intent("com.urbanairship.push.PUSH_RECEIVED")
        .setPackage(app.getPackageName())
        .putExtra("payload", "a,b,c").putExtra("sender", ANN)
        .putExtra("date", new Date().toString()).putExtra("audioUrl", uploaded())
        .putExtra("recipients", ME + "#" + ANN + "#" + BEN).putExtra("length", "3"));
    idle();
    // The receiver starts the push screen instead of playing the message itself; that intent is
    // then used to build the activity.
    Intent push = shadowOf(app).getNextStartedActivity();
    assertEquals(PushReceivedActivity.class.getName(), push.getComponent().getClassName());

    PushReceivedActivity shown =
        Robolectric.buildActivity(PushReceivedActivity.class, push).setup().get();
    assertEquals("Ann says:", text(shown.txtUpper));
    LinearLayout others = shown.findViewById(R.id.recipientsList);
    // Only the other two recipients are listed, ME left out: ANN under the contact's name, and
    // BEN, who is not a contact, as Unknown with the number in angle brackets.
    assertEquals(2, others.getChildCount());
    assertEquals("Ann", text(others.getChildAt(0)));
    assertEquals("Unknown <" + BEN + ">", text(others.getChildAt(1)));

    List<HootMessage> messages = HootFactory.getAllMessages(app);
    // The push is stored as a single message whose sender number is ANN.
    assertEquals(1, messages.size());
    assertEquals(ANN, messages.get(0).getSenderNumber());
    // The lower text reads Done! once the download finishes; only after that is the stored audio
    // URL a local file.
    waitFor(() -> "Done!".equals(text(shown.txtLower)));
    File local = new File(HootFactory.getAllMessages(app).get(0).getAudioUrl());
    assertArrayEquals(AUDIO, Files.readAllBytes(local.toPath()));
    assertTrue(playing());

    // The dialog icon toggles playback: the first press stops it and prompts to play again, and
    // the second press plays again.
    shown.imgDialogIcon.performClick();
    assertFalse(playing());
    assertEquals("Press Play to hear it again", text(shown.txtLower));
    shown.imgDialogIcon.performClick();
    assertTrue(playing());

    shown.btnReply.performClick();
    Intent reply = shadowOf(app).getNextStartedActivity();
    assertEquals(SendActivity.class.getName(), reply.getComponent().getClassName());
    assertTrue(reply.hasCategory("REPLY"));
    // Reply carries the stored message's id so the send screen can find it; Reply All differs only
    // in its category.
    assertEquals(messages.get(0).getId(), reply.getLongExtra("message_id", 0));
    shown.btnReplyAll.performClick();
    assertTrue(shadowOf(app).getNextStartedActivity().hasCategory("REPLY_ALL"));
  }
}
