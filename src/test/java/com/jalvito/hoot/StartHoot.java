/*
 * Launches the app inside Robolectric and prints its first screen to standard output. It starts
 * the server, seeds three contacts, resolves the launcher activity from the manifest, sets it up
 * and runs the main looper. It then prints the visible views, the latest toast, any activity the
 * app asked to open, and a showing dialog with its buttons. The server stops in finally, even when
 * launch throws.
 */
package com.jalvito.hoot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.providers.contacts.PhoneContactsProvider;

import hoot.server.HootServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part only. With the server and contacts stand-ins up, it resolves
 * the manifest's launcher intent, starts that activity as a phone would, and prints what the
 * screen shows. Run by the README's start command,
 * not by the test run.
 */
@RunWith(HootTestRunner.class)
public class StartHoot {

  @Test
  public void start() throws Exception {
    HootServer server = HootServer.start();
    try {
      PhoneContactsProvider contacts =
          Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
      contacts.addContact(1, "Ada Owl", "(555) 010-0001");
      contacts.addContact(2, "Barn Owl", "(555) 010-0002");
      contacts.addContact(3, "Snowy Owl", "(555) 010-0003");
      launch();
    } finally {
      server.stop();
    }
  }

  private void launch() throws Exception {
    // setPackage limits resolution to this app's own launcher entry.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    // resolveActivity returns null when no launcher activity is declared, and the next line would
    // then throw NullPointerException.
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
    System.out.println("Launcher activity: " + info.activityInfo.name);
    launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);

    Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    // Lets work posted during setup run, so the printout shows the settled screen.
    shadowOf(Looper.getMainLooper()).idle();

    System.out.println("== Screen: " + activity.getTitle());
    print(activity.getWindow().getDecorView(), "  ");
    if (ShadowToast.getLatestToast() != null) {
      System.out.println("== Toast: " + ShadowToast.getTextOfLatestToast());
    }
    // Peeking leaves the intent queued, unlike getNextStartedActivity.
    Intent next = shadowOf(activity).peekNextStartedActivity();
    if (next != null) {
      System.out.println("== The app asks to open: " + next.getComponent().getShortClassName());
    }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("== Dialog on top: " + shadowOf(dialog).getTitle());
      System.out.println("  " + shadowOf(dialog).getMessage());
      // Only the positive and negative buttons are checked, so a neutral button is never printed.
      for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
        if (dialog.getButton(which) != null && dialog.getButton(which).getVisibility() == View.VISIBLE) {
          System.out.println("  [" + dialog.getButton(which).getText() + "]");
        }
      }
    }
  }

  private static void print(View v, String indent) {
    // A hidden view hides its whole subtree, so recursion stops here.
    if (v.getVisibility() != View.VISIBLE) {
      return;
    }
    if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
      System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
    } else if (v.getId() > 0 && (v.getId() >>> 24) == 0x7f) {
      System.out.println(indent + v.getClass().getSimpleName() + " "
          + v.getResources().getResourceEntryName(v.getId()));
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        // Children get the same indent, so the output is a flat list in tree order.
        print(((ViewGroup) v).getChildAt(i), indent);
      }
    }
  }
}
