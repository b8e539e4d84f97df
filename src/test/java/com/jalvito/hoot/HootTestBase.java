/*
 * Base class for the Robolectric tests. Before each test it resets the static fields in Hoot,
 * Helper and SendActivity, and after each test it stops the server if startServer ran. Helpers set
 * up scenes (a signed-up user, stored messages, contacts) and drive the UI (passing the licence,
 * recording through the owl button). They also sync with the app's background threads by running
 * the main looper.
 */
package com.jalvito.hoot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.android.providers.contacts.PhoneContactsProvider;

import com.jalvito.hoot.activities.SendActivity;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.model.HootMessage;

import hoot.server.HootServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What every test shares: a clean app state (Robolectric keeps static fields between tests), and
 * the device's and the user's part: starting screens, pressing dialog buttons, waiting for the
 * app's worker threads.
 */
@RunWith(HootTestRunner.class)
public abstract class HootTestBase {

  protected Application app;
  protected HootServer server;

  @Before
  public void cleanAppState() throws Exception {
    app = RuntimeEnvironment.getApplication();
    Hoot.userId = 0;
    Hoot.username = null;
    Hoot.userNumber = null;
    Hoot.pushkey = null;
    Hoot.registered = false;
    Hoot.requestingApid = false;
    Helper.mediaPlayer = null;
    Helper.mediaRecorder = null;
    // Private statics are reached by reflection, so these names must match SendActivity's fields
    // or getDeclaredField throws NoSuchFieldException.
    staticField(SendActivity.class, "createUserRunning").set(null, false);
    // Puts recordState back to 2, the starting value every test expects; what 2 means is decided
    // in SendActivity.
    staticField(SendActivity.class, "recordState").set(null, 2);
  }

  @After
  public void stopServer() {
    if (server != null) {
      server.stop();
    }
  }

  /** The app's server and S3 bucket stand-in, on this machine at Hoot.BASE_URL. */
  protected HootServer startServer() {
    server = HootServer.start();
    return server;
  }

  /** The phone's contacts stand-in, holding what the test adds to it. */
  protected PhoneContactsProvider phoneContacts() {
    return Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
  }

  /** A user who signed up earlier on this phone: the server knows them, Settings hold their id. */
  protected long signedUp(String name, String number) {
    // Requires startServer first; otherwise server is null and this throws.
    long id = server.addUser(number, name);
    saveSettings(name, number);
    // Adds the server's id and the registered flag, under clientId and registered, next to the
    // name and number saved above.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putLong("clientId", id).putBoolean("registered", true).commit();
    return id;
  }

  private static Field staticField(Class<?> c, String name) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  /** Starts the send screen and accepts the licence by its button, as a new user does. */
  protected ActivityController<SendActivity> startSendScreen() {
    ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class).setup();
    // The licence dialog is shown only while acceptance is not saved, so this click is skipped
    // once it has been accepted.
    AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
    if (eula != null && eula.isShowing()) {
      eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
    // Runs what the click and setup posted to the main looper before the test goes on.
    idle();
    return controller;
  }

  /** The user's name and number, as Settings stores them. */
  protected void saveSettings(String name, String number) {
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putString("clientName", name).putString("clientNumber", number).commit();
  }

  protected Uri storeMessage(String sender, String name, String audioUrl, boolean isRead,
      long timeSent, String[] recipients, long seconds) {
    // isRead is passed twice: negated as the fifth argument and unchanged as the ninth. The id is
    // 0.
    return HootFactory.insertHootMessage(app, new HootMessage(0, sender, name, audioUrl, !isRead,
        false, timeSent, null, isRead, recipients, false, seconds));
  }

  /** Holds the owl while "the microphone" fills the recorder's file, then lets go; gives the file. */
  protected static File record(Activity send, byte[] audio) throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    View owl = send.findViewById(R.id.btnRecord);
    owl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    // Read between the two touches: ACTION_DOWN is expected to set Helper.mediaRecorder, and the
    // shadow gives the path it was told to write.
    File file = new File(shadowOf(Helper.mediaRecorder).getOutputPath());
    // The test writes the bytes itself, so the file has content when ACTION_UP ends the recording.
    Files.write(file.toPath(), audio);
    owl.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    return file;
  }

  /** The drawable resource whose bitmap an ImageView below the view shows. */
  protected static int imageShown(View parent, int id) {
    ImageView view = parent.findViewById(id);
    // Throws ClassCastException unless the view shows a BitmapDrawable.
    return shadowOf(((BitmapDrawable) view.getDrawable()).getBitmap()).getCreatedFromResId();
  }

  /** Forgets the activities the app asked to start so far. */
  protected static void clearStartedActivities() {
    // getNextStartedActivity removes each intent it returns, so looping until null empties the
    // queue.
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until the condition holds, for work the app does on its own threads. */
  protected static void waitFor(Callable<Boolean> condition) throws Exception {
    // The deadline is 15000 ms after the first round.
    long end = System.currentTimeMillis() + 15000;
    while (true) {
      // Idling before each check lets results the worker threads posted reach the main thread.
      idle();
      if (condition.call()) {
        return;
      }
      assertTrue("timed out waiting", System.currentTimeMillis() < end);
      // With 20 ms sleeps, a 15 s wait makes at most about 750 rounds.
      Thread.sleep(20);
    }
  }
}
