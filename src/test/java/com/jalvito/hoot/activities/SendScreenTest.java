/*
 * Tests the send screen's recording controls, playback button, menu and info dialog. Holding the
 * owl image button starts a recorder writing into the recordings folder; releasing it stops the
 * recorder, shows Play and Send and swaps the owl image. The tests read state through the static
 * recorder and player on Helper. Each test starts with external storage mounted and a fresh send
 * screen whose controller is kept, so a test can pause and resume it.
 */
package com.jalvito.hoot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.jalvito.hoot.HootTestBase;
import com.jalvito.hoot.R;
import com.jalvito.hoot.helper.Helper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Recording, playing it back, the send screen's menu and Getting Started. */
public class SendScreenTest extends HootTestBase {

  private ActivityController<SendActivity> screen;
  private SendActivity send;
  private ImageButton owl;
  private Button play;

  @Before
  public void openSendScreen() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    screen = startSendScreen();
    send = screen.get();
    owl = send.findViewById(R.id.btnRecord);
    play = send.findViewById(R.id.btnPlay);
    clearStartedActivities();
  }

  /**
   * Builds a touch event whose times and coordinates are all zero; only the action matters to the
   * owl's listener.
   */
  private void touchOwl(int action) {
    owl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
  }

  /**
   * Identifies the owl's current image by the drawable resource it was created from.
   */
  private int owlImage() {
    return shadowOf(owl.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void holdingTheOwlRecordsIntoTheRecordingsFolder() throws Exception {
    assertEquals(View.INVISIBLE, play.getVisibility());
    touchOwl(MotionEvent.ACTION_DOWN);
    assertEquals(R.drawable.theirry_recording, owlImage());
    File file = new File(shadowOf(Helper.mediaRecorder).getOutputPath());
    assertEquals(Helper.getDirectoryOfRecordings(), file.getParentFile());
    // The shadow recorder writes nothing, so the test fills the output file itself before
    // releasing the owl.
    Files.write(file.toPath(), new byte[] {1, 2, 3, 4});
    touchOwl(MotionEvent.ACTION_UP);

    assertEquals(R.drawable.theirry_finished, owlImage());
    assertEquals(View.VISIBLE, play.getVisibility());
    assertEquals(View.VISIBLE, send.findViewById(R.id.btnSendMsg).getVisibility());
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Stopped recording."));

    // The screen goes to the background while the owl is held: that recording ends there.
    touchOwl(MotionEvent.ACTION_DOWN);
    // Pausing during a hold ends that recording, so the UP that follows arrives with nothing
    // recording.
    screen.pause().resume();
    touchOwl(MotionEvent.ACTION_UP);
    touchOwl(MotionEvent.ACTION_DOWN);
    // A new hold after the resume still starts a recorder.
    assertNotNull(Helper.mediaRecorder);
  }

  @Test
  public void withoutAMountedCardNothingIsRecorded() {
    // Without mounted storage a hold records nothing: there is a toast, no recorder, Play stays
    // hidden and the owl stays idle.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    touchOwl(MotionEvent.ACTION_DOWN);
    touchOwl(MotionEvent.ACTION_UP);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SD Card is not mounted."));
    assertNull(Helper.mediaRecorder);
    assertEquals(View.INVISIBLE, play.getVisibility());
    assertEquals(R.drawable.theirry, owlImage());
  }

  @Test
  public void playButtonTogglesBetweenPlayAndStop() throws Exception {
    File file = record(send, new byte[] {1, 2, 3, 4});
    // Gives the player a 4000 ms duration for this file, so it can play and is still playing when
    // checked.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
        new ShadowMediaPlayer.MediaInfo(4000, 0));

    play.performClick();
    // One button serves as both Play and Stop; its label follows the player's state.
    assertEquals("Stop", play.getText().toString());
    assertTrue(Helper.mediaPlayer.isPlaying());

    play.performClick();
    assertEquals("Play", play.getText().toString());
    assertEquals(false, Helper.mediaPlayer.isPlaying());
  }

  @Test
  public void menuOpensSettingsAndMessagesAndResets() throws Exception {
    // Menu items by index: 0 opens settings, 1 opens the messages list, and 2 resets the
    // recording.
    shadowOf(send).clickMenuItem(0);
    assertEquals(Preferences.class.getName(),
        shadowOf(send).getNextStartedActivity().getComponent().getClassName());

    shadowOf(send).clickMenuItem(1);
    Intent messages = shadowOf(send).getNextStartedActivity();
    assertEquals(MessagesActivity.class.getName(), messages.getComponent().getClassName());
    // The messages list is opened with the SYNC action.
    assertEquals("android.intent.action.SYNC", messages.getAction());

    record(send, new byte[] {1, 2, 3, 4});
    shadowOf(send).clickMenuItem(2);
    // Reset hides Play again and restores the idle owl image.
    assertEquals(View.INVISIBLE, play.getVisibility());
    assertEquals(R.drawable.theirry, owlImage());
  }

  @Test
  public void infoButtonShowsGettingStarted() {
    send.findViewById(R.id.btnInfo).performClick();
    AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(info.isShowing());
    assertEquals("Getting Started", shadowOf(info).getTitle());
    // The dialog's body is the custom layout whose root is layout_root.
    assertTrue(info.findViewById(R.id.layout_root) != null);
  }
}
