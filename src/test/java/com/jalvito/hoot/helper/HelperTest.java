/*
 * Pins down Helper's number cleaning and recipients encoding, which settings, sending and the
 * message store rely on, and checks that playing an HTTP recording starts only once the player is
 * prepared.
 */
package com.jalvito.hoot.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.Button;

import com.jalvito.hoot.HootTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The number and recipients rules that settings, sending and the message store rest on; playback. */
public class HelperTest extends HootTestBase {

  @Test
  public void cleanNumberDropsPlusLeadingOneAndSeparators() {
    // Plus sign, spaces, brackets and dashes are removed, and then a leading 1 is dropped.
    assertEquals("5551234567", Helper.cleanNumber("+1 (555) 123-4567"));
    assertEquals("5551234567", Helper.cleanNumber("555-123-4567"));
    // A leading 1 goes even without a country prefix: "123456" becomes "23456"; empty stays empty
    // and null stays null.
    assertEquals("23456", Helper.cleanNumber("123456"));
    assertEquals("", Helper.cleanNumber(""));
    assertNull(Helper.cleanNumber(null));
  }

  @Test
  public void recipientsRoundTripThroughTheirStoredString() {
    String stored = Helper.recipientsAsString(new String[] {"5551110000", "5552220000"});
    // Each number is followed by a pipe, the last one included, and splitting that string gives
    // the numbers back; null encodes to an empty string and an empty string decodes to no numbers.
    assertEquals("5551110000|5552220000|", stored);
    assertArrayEquals(new String[] {"5551110000", "5552220000"}, Helper.recipientsAsArray(stored));
    assertEquals("", Helper.recipientsAsString(null));
    assertEquals(0, Helper.recipientsAsArray("").length);
  }

  @Test
  public void aRecordingAtAnHttpAddressPlaysOncePrepared() {
    String url = "http://localhost:8888/hoot-audio/a";
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(4000, 0));
    // A player that, like a phone's, refuses to start before it is prepared.
    Helper.mediaPlayer = new MediaPlayer();
    shadowOf(Helper.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    Helper.playRecording(app, url, new Button(app), null);
    // Idling lets the preparation complete, and playback has to begin once it does.
    idle();
    assertTrue(Helper.mediaPlayer.isPlaying());
  }
}
