/*
 * Runs the main compose screen, where the user holds the record button to capture a clip of up to
 * 15 seconds into a local file, picks recipients from the contact picker or from a reply intent,
 * and sends the clip. Sending and user registration each run on a worker thread that calls the
 * server and then posts a result code to S3Handler. S3Handler calls the matching success or
 * failure method on the UI thread. Shared state lives in static fields of Hoot (user id, name,
 * number, push key, registered flag), in the default shared preferences, and in Helper's static
 * recorder and player. initialize() must return true before contacts are picked or a message is
 * sent; until then it loads preferences and may request a push key, open the preferences screen or
 * start registration.
 */
package com.jalvito.hoot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.mobclix.android.sdk.MobclixAdView;
import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.helper.Eula;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.helper.HootMobClixAdListener;
import com.jalvito.hoot.helper.HttpUtils;
import com.jalvito.hoot.helper.SmsUtils;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;
import com.jalvito.s3.IFileStorage;
import com.jalvito.s3.impl.AmazonS3FileStorageImpl;

import hoot.json.reqest.CreateUserRequest;
import hoot.json.reqest.SendMessageRequest;
import hoot.json.response.CreateUserResponse;
import hoot.json.response.ErrorResponse;
import hoot.json.response.Response;
import hoot.json.response.SendMessageResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class SendActivity extends Activity {

  /**
   * Result codes posted by the worker threads and switched on in S3Handler.handleMessage; together
   * with SendMessageSuccess below they take the values 2 to 5, so each maps to one handler.
   */
  protected static final int CreateUserSuccess = 5;
  protected static final int CreateUserFailure = 4;
  protected static final int SendMessageFailure = 3;
  /**
   * Menu.FIRST is 1, so this is 2. It stays distinct from SETTING_MENU (0) and VIEW_MESSAGES_MENU
   * (1), which onMenuItemSelected relies on.
   */
  private static final int RESET_MENU = Menu.FIRST + 1;
  private static final int SETTING_MENU = 0;
  

  /**
   * A Handler built without a Looper binds to the thread that creates it. The activity is
   * constructed on the main thread, so results posted from worker threads are handled on the UI
   * thread, where views may be touched.
   */
  final S3Handler mHandler = new S3Handler();
  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Request codes for startActivityForResult, told apart in onActivityResult.
   */
  public static final int PICK_CONTACT = 1;
  private static final int RESULT_FROM_PREF = 6;
  private static final int SendMessageSuccess = 2;

  private static final int DIALOG_INFO = 0;
  /**
   * Values for recordState, so that a press starts at most one recording and a release stops only
   * one that was started.
   */
  private static final int RECORDING = 1;
  private static final int NOT_RECORDING = 2;

  /**
   * Entry point for hoot. Initialize environment and variables
   * and display main view
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Shows the legal disclaimer and starts the push setup, then builds the send screen whatever
    // the value of Hoot.isPaid.
    super.onCreate(savedInstanceState);
    
    //show legal disclaimer. 
    Eula.show(SendActivity.this);
    
    Helper.initPush(SendActivity.this);
    
    //TODO: if purchased, switch to send view and remove ads
    if (!Hoot.isPaid) {
      
      //customize send screen w/ ad
      switchToSendView();
    
    }
    else {
      
      switchToSendView();
      
    }
    
  }

  /**
   * Inflates the send layout, binds every view field and wires all listeners. Every other method
   * that touches a view field relies on it having run first.
   */
  private void switchToSendView() {
    
    setContentView(R.layout.send_layout);
    getWindow().setBackgroundDrawableResource(R.drawable.background);
    
    // Runs first to load any saved user details into Hoot. Its result is ignored here; the buttons
    // call it again before they act.
    initialize();
    initFilePath();
    
    //This allows to control media volume w hardware Volume Controls
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC); 
    
    btnChooseContacts = (Button)findViewById(R.id.btnChooseContacts);
    btnSendMsg = (Button)findViewById(R.id.btnSendMsg);
    btnRecord = (ImageButton)findViewById(R.id.btnRecord);
    btnPlay = (Button)findViewById(R.id.btnPlay);
    btnInfo = (ImageView)findViewById(R.id.btnInfo);
    
    relLayout = (RelativeLayout)findViewById(R.id.RelativeLayout01);
    
    txtView = (TextView)findViewById(R.id.TextView01);
    
    adView = (MobclixAdView)findViewById(R.id.banner_adview);
    
    contactsRow = (LinearLayout)findViewById(R.id.contactsRow);
    
    relLayout.setBackgroundResource(R.color.beige);

    // Play and Send stay hidden until stopRecord produces a clip.
    btnPlay.setVisibility(View.INVISIBLE);
    btnSendMsg.setVisibility(View.INVISIBLE);

    recordState = NOT_RECORDING; //idle

    adView.setRefreshTime(10000);
    adView.addMobclixAdViewListener(new HootMobClixAdListener());

    // Opening the contact picker only when initialize() reports a registered user sends
    // unregistered users into setup first.
    btnChooseContacts.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {
        //check for setup

        if (initialize()) {
          startActivityForResult
          (ContactAccessor.getInstance().getContactPickerIntent(), PICK_CONTACT);

        }

      }

    });

    btnSendMsg.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (initialize()) {
          sendMessage();
        }

      }
    });

    // Press-and-hold recording: ACTION_DOWN starts a clip and ACTION_UP stops it. Returning true
    // consumes the DOWN event, which Android needs in order to deliver the matching UP to this
    // listener.
    btnRecord.setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent evt) {

        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
          
          // Registration is only nudged here; recording goes on even when initialize() does not
          // return true.
          if (!Hoot.registered){
            
            initialize();
          }
          
          btnRecord.playSoundEffect(SoundEffectConstants.CLICK);

          // The state is set to RECORDING before prepareRecord. prepareRecord sets it back to
          // NOT_RECORDING on any failure, so the following ACTION_UP does not call stopRecord on a
          // recorder that never started.
          if (recordState == NOT_RECORDING) {
            recordState = RECORDING;
            prepareRecord();

          } 
        } else if (evt.getAction() == MotionEvent.ACTION_UP) {
          // Any state other than NOT_RECORDING means a clip was started by this press, so
          // stopRecord is safe to call.
          if ((recordState != NOT_RECORDING)) {
            recordState = NOT_RECORDING;
            stopRecord();
          }

        }
        return true;
      }

    });

    btnInfo.setOnClickListener(new OnClickListener() {

      @Override
      public void onClick(View v) {

        showInfoDialog();
      }
    });

    //behaviors for play button
    btnPlay.setOnClickListener(playClickListener);

    // Applies a reply or reply-all intent once the views exist, because handleIntent adds
    // recipient buttons to contactsRow.
    Intent intent = getIntent();
    handleIntent(intent);


  }

  /**
   * These two listeners are handed to each other's Helper call: playback gets the stop listener
   * and stopping gets the play listener.
   */
  private OnClickListener playClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      playRecording();
    }
  };

  private OnClickListener stopClickListener = new OnClickListener() {
    @Override
    public void onClick(View v) {
      stopPlayingRecording();
    }
  };


  /**
   * Returns the screen to its fresh state by dropping all recipient buttons and numbers,
   * forgetting the last clip path, hiding Play and Send and re-enabling Send. It is called from
   * the menu and at the start of reply handling.
   */
  public void reset() {
    
    Logger.Debug("Removing: " + recipientsNumbers.size() + " numbers from recipients. contactsRow count: " + contactsRow.getChildCount());
    
    // removeViews is only called when there is at least one child; an empty row is left as it is.
    if (contactsRow.getChildCount() > 0) {
      contactsRow.removeViews(0, contactsRow.getChildCount());  
    }
    
    recipientsNumbers.clear();

    lastRecordedFilePath = "";

    btnPlay.setVisibility(View.INVISIBLE);
    btnSendMsg.setVisibility(View.INVISIBLE);

    btnChooseContacts.setText("Choose Contacts");
    
    btnRecord.setImageResource(R.drawable.theirry);
    
    btnSendMsg.setEnabled(true);
  }

  private ImageView btnInfo;
  /**
   * Cleaned recipient numbers of the message being sent. sendMessage's worker thread fills it and
   * onSendMessageSuccess stores it in the local copy of the sent message.
   */
  private String[] recipients;
  private ProgressDialog sendingDialog;
  private ProgressDialog createUserWaitDialog;

  //TODO: maintain recipients as HootUsers
  private ArrayList<String> recipientsNumbers = new ArrayList<String>();
  private Button btnChooseContacts;
  private Button btnSendMsg;
  private ImageButton btnRecord;
  private Button btnPlay;
  /**
   * The path is static, so it is shared by every instance of the activity and outlives a recreated
   * activity while the process lives. It is empty after reset.
   */
  private static String lastRecordedFilePath; 
  private TextView txtView;

  private MobclixAdView adView;

  private LinearLayout contactsRow;

  /**
   * Wall-clock times in milliseconds taken in startRecord and stopRecord; elapsed is derived from
   * their difference.
   */
  private long stopTicks;

  private long startTicks;

  private AlertDialog infoDialog;

  private AlertDialog.Builder builder;

  private long elapsed;

  private RelativeLayout relLayout;

  /**
   * The recording state is static too, so a new instance inherits it; onPause sets it back to
   * NOT_RECORDING when it releases the recorder.
   */
  private static int recordState;

  /**
   * Guards createUser against starting a second registration while one is in flight. It is cleared
   * by both result handlers.
   */
  private static boolean createUserRunning;

  /**
   * Directory part used by getNewFilePath for each new clip.
   */
  public static final String DirectoryOfRecordings = "/Android/data/com.jalvito.hoot/files";
  public static final String fileDir = "files";
  
  public static final String packageName = "com.jalvito.hoot";

  /**
   * Passed to MediaRecorder.setMaxDuration, which caps a clip at 15 seconds.
   */
  private static final int MAX_DURATION_MS = 15000;
  
  /**
   * Builds a fresh cancellable dialog from the getting-started layout each time it is called,
   * replacing the builder and dialog fields.
   */
  public void showInfoDialog() {


    LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.getting_started_layout,
        (ViewGroup) findViewById(R.id.layout_root));


    builder = new AlertDialog.Builder(SendActivity.this);

    builder.setView(layout);
    builder.setCancelable(true);

    infoDialog = builder.create();
    infoDialog.setTitle("Getting Started");
    infoDialog.show();

  }

  /**
   * For a REPLY intent the recipient is the sender of the stored message. For REPLY_ALL the
   * recipients are all of its recipients plus the sender. Each number then goes through
   * addUserToRecipients. Other intents leave the screen unchanged.
   */
  public void handleIntent(Intent intent) {

    long messageToReplyToId = 0;

    // This local list shadows the String[] recipients field; the field is not touched here.
    ArrayList<String> recipients = null;

    if (intent.hasCategory("REPLY")) {

      // Clears any earlier recipients and clip before the reply's recipients are added.
      reset();
      
      //we prebuild itnet and pass message id to get
      messageToReplyToId = intent.getLongExtra("message_id", -1);

      // The -1 default means a missing message_id extra ends here after logging, with the screen
      // already reset.
      if (messageToReplyToId < 0) {
        Logger.Error("Category: REPLY has non positive ID");
        return;
      }

      HootMessage messageToReplyTo = HootFactory.getMessageById(SendActivity.this, messageToReplyToId);

      recipients = new ArrayList<String>();
      recipients.add(messageToReplyTo.getSenderNumber());

    }

    else if (intent.hasCategory("REPLY_ALL")) {

      reset();
      
      //we prebuild itnet and pass message id to get
      messageToReplyToId = intent.getLongExtra("message_id", -1);

      if (messageToReplyToId < 0) {
        Logger.Error("Category: REPLY has non positive message ID");
        return;
      }

      HootMessage messageToReplyTo = HootFactory.getMessageById(SendActivity.this, messageToReplyToId);

      recipients = new ArrayList<String>();

      // The sender is added after the others. A number that is both a recipient and the sender is
      // added twice, giving two buttons.
      for(String number : messageToReplyTo.getRecipients()) {

        recipients.add(number);

      }

      //add the recipient that was the original author
      recipients.add(messageToReplyTo.getSenderNumber());

    }

    if (recipients != null && recipients.size() > 0) {

      for (String recipientNumber : recipients) {
        addUserToRecipients(recipientNumber);
      }

    }

  }

  /**
   * Runs on the UI thread after createUser's worker got a non-negative id. It saves the id as
   * clientId and registered=true, which initialize() reads back on later starts, then closes the
   * wait dialog.
   */
  private void onCreateUserSuccess(Message msg) {

    createUserRunning = false;

    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

    Hoot.userId = msg.getData().getLong("mUserId");

    SharedPreferences.Editor editor = settings.edit();
    editor.putLong("clientId", Hoot.userId);

    //now we've been briefed that the user id is saved on server
    Hoot.registered = true;
    editor.putBoolean("registered", Hoot.registered);

    editor.commit();

    Logger.Info("Create User Success: mUserId: " + Hoot.userId);

    // createUser assigns createUserWaitDialog before it starts the worker, so the field is set by
    // the time this runs.
    if (createUserWaitDialog.isShowing()) {
      createUserWaitDialog.dismiss();
    }

  }
  /**
   * Handler on failed user creation. The user was NOT created on Hoot server
   */
  private void onCreateUserFailure(Message msg) {
    createUserRunning = false;

    if (createUserWaitDialog.isShowing()) {
      createUserWaitDialog.dismiss();
    }

    Bundle data = msg.getData();

    String error = "Unknown";
    if (data != null) {
      error = data.getString("msg");
    }


    Logger.Error("Create user failure: " + error);
    String errorMsg = "Failed to create user: " + error;
    FlurryAgent.onEvent(errorMsg);

    errorMsg = "Could not create the Hoot user to retrieve hoot user id";
    FlurryAgent.onEvent(errorMsg);
    Logger.Error(errorMsg);


    Toast.makeText(getApplicationContext(), 
        "Oops, something went wrong. Did you remember to enter your username and phone number?",
        Toast.LENGTH_LONG).show();

    //jump them to the prefs
    startPreferencesActivity();

  }

  /**
   * Handler on successful send message to hoot endpoint. Higher layers such as the S3 Server API
   * has successfully saved the voice file. We just need to inform the client that we have sent
   * the message, and save this message to the local database.
   */
  private void onSendMessageSuccess(Message msg) {


    btnSendMsg.setText("Send");

    Helper.stopShowing(sendingDialog);
    //TODO: some animation just to poke user? maybe for first time user has a sent a message?

    Helper.runFadeOutAnimationOn(getApplicationContext(), btnSendMsg);
    Helper.runFadeOutAnimationOn(getApplicationContext(), btnPlay);

    //could update this once done with anim
    btnSendMsg.setVisibility(View.INVISIBLE);
    btnPlay.setVisibility(View.INVISIBLE);

    btnSendMsg.setEnabled(true);

    txtView.setText("Message Sent!");

    btnRecord.setImageResource(R.drawable.theirry);

    // The server's list of numbers without an account; promptUserForAction is shown only when it
    // is non-empty.
    String[] unrecogNums = msg.getData().getStringArray("phNumsNotInSystem");

    if (unrecogNums != null && unrecogNums.length > 0) {

      promptUserForAction(unrecogNums);

    }

    else if (Hoot.isPaid) {
      //tell the user it's been sent

    }

    //save the sent message as a local copy
    HootMessage sentMsg = new HootMessage(0, Hoot.userNumber, "Me", lastRecordedFilePath,
        false /*isNew*/, true /*isOwn*/, System.currentTimeMillis(), 
        null /*parent*/, true /*isRead*/, recipients, false /*archived*/, elapsed);  

    HootFactory.insertHootMessage(getApplicationContext(), sentMsg);


    FlurryAgent.onEvent("Sent message");

  }

  /**
   * Handler on unsuccessful send message to hoot server. Could be due to S3 error, sending to HootServer error,
   * or a parsing error in the response from HootServer.
   */
  private void onSendMessageFailure(Message msg) {
    


    Helper.stopShowing(sendingDialog);
    btnSendMsg.setText("Error...");

    Bundle data = msg.getData();

    String error = "Unknown";
    if (data != null) {
      error = data.getString("msg");
    }

    Logger.Error("Message send failure: " + error);
    String errorMsg = "Failed to send message: " + error;
    FlurryAgent.onEvent(errorMsg);

    Toast.makeText(SendActivity.this, 
        "Couldn't send file now. Try again later or download a new version of Hoot!", Toast.LENGTH_LONG).show();

  }

  /**
   * Wraps the current clip path in a File without checking that it exists.
   */
  private File getLastRecordedAudioFile() throws IOException {

    //TODO: could be undefined
    String fileName = lastRecordedFilePath;

    File f = new File(fileName);

    return f;
  }


  /**
   * Contacts offered in the invitation dialog, rebuilt on each call to promptUserForAction.
   */
  private ArrayList<HootUser> userList = new ArrayList<HootUser>();
  private AlertDialog inviteOthersAlert;
  /**
   * Positions of the checked entries in the invitation dialog, as indexes into userList.
   */
  private ArrayList<Integer> invitees = new ArrayList<Integer>();

  /**
   * Turns unknown numbers into contacts and offers a multi-choice dialog to invite them by SMS.
   * Numbers with no matching contact are left out. If none match, no dialog is shown.
   */
  public void promptUserForAction(String[] unrecogNums) {

    if (unrecogNums == null || unrecogNums.length < 1) {
      return;
    }

    if (userList != null) {
      userList.clear();
    }

    else {
      userList = new ArrayList<HootUser>();
    }

    for (int i = 0; i < unrecogNums.length; i++) {

      HootUser newUser = ContactAccessor.getInstance().getContactByNumber(SendActivity.this, unrecogNums[i]);
      if (newUser != null) {
        userList.add(newUser);
      }

    }

    CharSequence[] items = Helper.convertToCharSeqArray(userList);

    // With zero resolved contacts there is nothing to offer, so no dialog is shown.
    if (items.length >= 1) {

      AlertDialog.Builder builder = new AlertDialog.Builder(this);

      invitees.clear();

      builder.setTitle("Oh noes! These users don't have Hoot yet. Invite them!");


      builder.setMultiChoiceItems(
          items ,
          new boolean[items.length],
          new DialogInterface.OnMultiChoiceClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

              Logger.Info("Clicked on: " + which + " checked " + isChecked);

              // The contains check keeps each position in the list at most once even if the same
              // event repeats.
              if (isChecked) {

                //add person to inviteList
                if (!invitees.contains(which)) {
                  invitees.add(which);
                }

              }

              else {

                if (invitees.contains(which)) {
                  // Integer.valueOf makes this remove(Object), which removes by value. remove(int)
                  // would instead remove the element at position which, for example dropping the
                  // wrong invitee or throwing when fewer entries are checked.
                  invitees.remove(Integer.valueOf(which));
                }

              }
            }
          });

      builder.setPositiveButton("Invite", new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog , int which) {

          Logger.Info("Clicked: " + which + "Inviting: " + invitees.size() + " users");

          //TODO: construct invitation text
          String invitationString = String.format("%s has sent you a voice message! Download hoot at http://m.owlapp.example/dl.jsp", Hoot.username);
          // Each checked index maps back to the userList entry at that position, and one SMS goes
          // to that contact's number.
          for (int i = 0; i < invitees.size(); i++) {

            SmsUtils.SendInvitationSms(getApplicationContext(), userList.get(invitees.get(i)).getNumber(), invitationString);

          }

          FlurryAgent.onEvent("Sent invitation");

        }

      });


      // Skip only closes the dialog and logs an event; no SMS is sent.
      builder.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog , int which) {
          if (inviteOthersAlert.isShowing()) {

            inviteOthersAlert.dismiss();

          }

          FlurryAgent.onEvent("Skipping invitation of unrecognized users");

        }
      });

      inviteOthersAlert = builder.create();
      inviteOthersAlert.show();

    }

  }

  /**
   * Uses Helper common code to find place to playback the last recorded audio file
   */
  private void playRecording() {

    File f = null;
    try {

      f = getLastRecordedAudioFile();
      
      Helper.playRecording(getApplicationContext(), f.getAbsolutePath(), btnPlay, stopClickListener);
      
    } catch (IOException e) {
      Toast.makeText(SendActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
      e.printStackTrace();
    }

    
    

  }

  /**
   * Upon stopping record, static method in Helper class used to release MediaPlayer so the cycle can be reused
   */
  private void stopPlayingRecording() {

    // Hands the play listener back so the play button can start playback again.
    Helper.stopPlayingRecording(getApplicationContext(), btnPlay, playClickListener);
  }

  /**
   * Creates path to local SDCard for storing voice recordings
   */
  private void initFilePath() {

    try {

      Helper.getDirectoryOfRecordings();

    } catch (Exception e) {
      Toast.makeText(getApplicationContext(), "Could not create storage folder on SD card: " + e.getMessage(), Toast.LENGTH_LONG).show();  
    }


  }

  /**
   * Invoked upon when record button has first been pressed 
   */
  private void prepareRecord() {

    try {

      //perhaps invoked again if failed
      lastRecordedFilePath = getNewFilePath();

      // The sanitized path, not the raw one, is what the recorder writes to and what playback and
      // upload read later.
      lastRecordedFilePath = Helper.sanitizePath(lastRecordedFilePath);

      String state = android.os.Environment.getExternalStorageState();
      // Storage in any state other than MEDIA_MOUNTED, such as shared with a computer over USB,
      // aborts with a message naming the state.
      if(!state.equals(android.os.Environment.MEDIA_MOUNTED))  {
        throw new IOException("SD Card is not mounted.  It is " + 
            state + ". Make sure your phone is not plugged into your computer before sending messages");
      }

      // make sure the directory we plan to store the recording in exists
      File directory = new File(lastRecordedFilePath).getParentFile();

      Logger.Info("Prepare record: " + directory.getAbsolutePath());

      // mkdirs is only tried when the directory is missing; if it fails, the recording does not
      // start.
      if (!directory.exists() && !directory.mkdirs()) {
        throw new IOException("Path to file could not be created.");
      }

      startRecord(lastRecordedFilePath);

    } catch (Exception e) {

      Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
      e.printStackTrace();

      //reset record process
      recordState = NOT_RECORDING;

    }

  }

  /**
   * Path of a new recording file inside the Recordings folder.
   */
  public String getNewFilePath() {
    // Example: number 5551234 and time 1000 give
    // "/Android/data/com.jalvito.hoot/files/5551234-1000". The millisecond suffix keeps each
    // clip's name unique for the same number.
    return DirectoryOfRecordings +  "/" + Hoot.userNumber + "-" + System.currentTimeMillis();
  }

  /**
   * Configures the shared recorder and starts it, then gives feedback: a vibration, a red
   * background and the recording image. The start time is stored for elapsed.
   */
  public void startRecord(String path) throws IOException  {

    // onPause and onStop release the recorder and set it to null, so a new one is created here
    // when needed.
    if (Helper.mediaRecorder == null) {
      Helper.mediaRecorder = new MediaRecorder();
    }

    // MediaRecorder requires this order: audio source, then output format, then encoder and output
    // file, then prepare, then start. A different order makes the calls throw
    // IllegalStateException.
    Helper.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    Helper.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
    Helper.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    Helper.mediaRecorder.setOutputFile(path);
    Helper.mediaRecorder.setMaxDuration(MAX_DURATION_MS); // set limit to 15 seconds
    Helper.mediaRecorder.prepare();

    Helper.mediaRecorder.start();

    //let user know audio is being recorded
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    long milliseconds = 100;
    v.vibrate(milliseconds);

    //toggle background. not sure if this helps or hurts anything
    relLayout.setBackgroundResource(R.color.red_eye);

    btnRecord.setImageResource(R.drawable.theirry_recording);

    startTicks = System.currentTimeMillis();


  }

  /**
   * Stops the clip, derives its length in whole seconds, resets the recorder for reuse and reveals
   * Play and Send. If stop fails, the screen goes back to the no-clip state.
   */
  public void stopRecord() {

    stopTicks = System.currentTimeMillis();

    try {
      // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for example
      // on a very short tap.
      Helper.mediaRecorder.stop();
    } catch (RuntimeException e) {
      // A touch too short to record anything makes stop fail: back to no recording.
      Helper.mediaRecorder.reset();
      relLayout.setBackgroundResource(R.color.beige);
      btnRecord.setImageResource(R.drawable.theirry);
      btnPlay.setVisibility(View.INVISIBLE);
      btnSendMsg.setVisibility(View.INVISIBLE);
      Toast.makeText(getApplicationContext(), "Press and hold the owl to record a message!", Toast.LENGTH_SHORT).show();
      return;
    }

    //let user know audio recording is finished
    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    long milliseconds = 100;
    v.vibrate(milliseconds);

    //toggle background. not sure if this helps or hurts anything
    relLayout.setBackgroundResource(R.color.beige);

    //how long recording for
    elapsed = (stopTicks - startTicks) / 1000;
    
    Toast.makeText(getApplicationContext(), "Stopped recording. " + elapsed + " seconds", Toast.LENGTH_SHORT).show();

    // Resetting after a successful stop lets the same recorder instance be reconfigured for the
    // next press.
    Helper.mediaRecorder.reset();

    btnPlay.setVisibility(View.VISIBLE);
    btnSendMsg.setVisibility(View.VISIBLE);

    btnRecord.setImageResource(R.drawable.theirry_finished);

    Helper.runFadeInAnimationOn(getApplicationContext(), btnSendMsg);
    Helper.runFadeInAnimationOn(getApplicationContext(), btnPlay);

  }

  /**
   * Checks that there is at least one recipient, disables Send and shows a progress dialog. A
   * worker thread then uploads the clip, sends the request and posts SendMessageSuccess or
   * SendMessageFailure to mHandler.
   */
  public void sendMessage()
  {

    // With no recipients the method returns before any upload and leaves the button enabled.
    if ((recipientsNumbers == null) || (recipientsNumbers.isEmpty())) {

      Toast.makeText(SendActivity.this, "Choose a recipient first", Toast.LENGTH_SHORT).show();
      return;
    }

    //call s3 upload and get back file url

    btnSendMsg.setText("Sending ... ");
    btnSendMsg.setEnabled(false);

    sendingDialog = ProgressDialog.show(SendActivity.this, "", 
        "Sending. Please wait...", true);

    Thread t = new Thread() {

      public void run() {

        try {

          final File lastMsg = new File(lastRecordedFilePath);
          IFileStorage fs = new AmazonS3FileStorageImpl();

          // Uploads the last clip file and returns the URL the server is given instead of the
          // audio itself.
          String url = fs.saveMessage(lastMsg);

          Logger.Info("Returned S3 URL: " + url);

          //Send
          //Pass file url into jsonmsg
          recipients = null;

          // Fills the field read later by onSendMessageSuccess with one cleaned number per entry
          // of recipientsNumbers, in the same order.
          recipients = new String[recipientsNumbers.size()];

          for (int i = 0; i < recipientsNumbers.size(); i++) {
            recipients[i] = Helper.cleanNumber(recipientsNumbers.get(i));
          }

          SendMessageRequest req = new SendMessageRequest(Hoot.userId, url, new Date(), recipients, elapsed);
          HttpResponse response = executeSendMessageRequest(req);

          String responseBody = EntityUtils.toString(response.getEntity());
          Logger.Debug(responseBody);

          // Jackson needs the TypeReference to keep the generic type, so the response body becomes
          // Response<SendMessageResponse> and not a raw map.
          Response<SendMessageResponse> rsp = mapper.readValue(responseBody, new TypeReference<Response<SendMessageResponse>>() {});


          // A server-side error is turned into an exception so it takes the same failure path as
          // network and parse errors.
          if (rsp.isError()) {
            ErrorResponse errorRsp = rsp.getErrorResponse();
            throw new Exception("HootServer error: " + errorRsp.getMsg());
          }

          String messageId = rsp.getResponse().getMessageId();

          String[] phNumsNotInSystem = rsp.getResponse().getPhNumsNotInSystem();

          // Results go back through mHandler because view and dialog updates must happen on the UI
          // thread.
          Message msg = mHandler.obtainMessage();

          msg.what = SendMessageSuccess;

          Bundle b = new Bundle();
          b.putString("url", url);
          b.putString("messageId", messageId);
          b.putStringArray("phNumsNotInSystem", phNumsNotInSystem);
          msg.setData(b);

          mHandler.sendMessage(msg);

        } catch (Exception e) {

          e.printStackTrace();

          Message msg = mHandler.obtainMessage();
          msg.what = SendMessageFailure;

          Bundle b = new Bundle();
          b.putString("msg", e.getMessage());
          msg.setData(b);

          mHandler.sendMessage(msg);

        }

      }

    };
    //Launch worker thread to make s3 request and send json request to server
    t.start();


  }

  /**
   * Both media objects are released and set to null here.
   */
  @Override
  public void onPause() {
    // The recorder and player are released on pause, so a backgrounded activity holds neither.
    // startRecord recreates the recorder, and a recording cut off here has ended.
    super.onPause();

    //release and nullify player, recorder for next run
    if (Helper.mediaPlayer != null) {
      Helper.mediaPlayer.release();
      Helper.mediaPlayer = null;
    }

    if (Helper.mediaRecorder != null) {
      Helper.mediaRecorder.release();
      Helper.mediaRecorder = null;
      // Only the pause path resets recordState, so an ACTION_UP after returning does not try to
      // stop a released recorder.
      recordState = NOT_RECORDING;

    }

  }

  /**
   * Releases the player and recorder again in case they were created after onPause, then ends the
   * analytics session started in onStart.
   */
  @Override
  public void onStop() {
    super.onStop();

    //release and nullify player, recorder for next run
    if (Helper.mediaPlayer != null) {
      Helper.mediaPlayer.release();
      Helper.mediaPlayer = null;
    }

    if (Helper.mediaRecorder != null) {
      Helper.mediaRecorder.release();
      Helper.mediaRecorder = null;

    }

    FlurryAgent.onEndSession(getApplicationContext());

  }

  /**
   * Starts the analytics session; onStop ends it.
   */
  @Override
  public void onStart() {
    super.onStart();
    Helper.startFlurry(getApplicationContext());
  }

  /**
   * Restores the Send label and the hint text each time the screen returns. The null checks cover
   * the case where the views are not yet bound.
   */
  @Override
  public void onResume() {

    super.onResume();

    if (btnSendMsg != null) {
      btnSendMsg.setText("Send");
    }

    if (txtView != null) {
      txtView.setText("Press and hold the owl to record a message!");
    }

  }

  /**
   * PICK_CONTACT adds the picked contact as a recipient. RESULT_FROM_PREF re-reads the saved name
   * and registers again when it changed. Other request codes are ignored.
   */
  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);

    switch (reqCode) { 

      case (PICK_CONTACT) :

        if (resultCode == Activity.RESULT_OK) {

          Uri contactData = data.getData();
          // managedQuery ties the cursor to the activity lifecycle, so it is not closed here.
          Cursor c =  managedQuery(contactData, null, null, null, null);

          if (c.moveToFirst()) {

            //Get the person id column. We'll determine if the selected contact
            // is a phone contact and one that we recognize.
            String personId = c.getString(
                c.getColumnIndexOrThrow(ContactAccessor.getInstance().getPersonIdColumn()));

            Logger.Info("User clicked on contact id: " + personId);

            if (Helper.hasValue(personId)) {

              //add contact to recipients
              
              addUserToRecipientsById(personId);
              
            }
            else {

              Toast.makeText(SendActivity.this, "Could not find phone number for contact", Toast.LENGTH_SHORT).show();

            }

          }

        }

        break;

      // This branch runs for any result code, because preferences are saved as they are edited.
      case (RESULT_FROM_PREF) :
        {
          Logger.Debug("Back from preferences");
  
          //if there was a change in username from before to now
          //update! (my username)
          final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
   
          String newUserName = settings.getString("clientName", null);
          // The name is capitalized and trimmed, then written back, so the stored value and the
          // one compared below match.
          newUserName = Helper.capitalizeFirstLetter(newUserName).trim();
          
          settings.edit().putString("clientName", newUserName).commit();
  
          // Only a changed name sends a new registration, which updates the user's details on the
          // server.
          if (!newUserName.equals(Hoot.username)) {
            Hoot.username = newUserName;
            createUser();
            
          }
          
        }
        break;
    }

  }

  /**
   * Resolves a picked contact id into a user and adds it. An unknown id only produces a toast.
   */
  private void addUserToRecipientsById(String contactId) {
    
    HootUser recipient = ContactAccessor.getInstance().getContactById(SendActivity.this, contactId);
    
    if (recipient == null) {
      
      Toast.makeText(SendActivity.this, "Could not find person selected: " + contactId, Toast.LENGTH_LONG).show();
      
    }
    
    else {
      
      addUserToUI(recipient);
      
    }
    
  }
  
  /**
   * Used for numbers from reply intents. A number with no contact still becomes a recipient, under
   * a placeholder named "Unknown: [number]".
   */
  private void addUserToRecipients(String number) {
    
    HootUser recipient = ContactAccessor.getInstance().getContactByNumber(SendActivity.this, number);
    if (recipient == null) {
      
      //create new dummy user
      recipient = new HootUser();
      recipient.setName("Unknown: [" + number + "]");
      recipient.setNumber(number);
      
    }
    
    addUserToUI(recipient);
    
  }
  
  /**
   * Adds one removable button to contactsRow and the cleaned number to recipientsNumbers. A null
   * recipient adds nothing.
   */
  private void addUserToUI(HootUser recipient) {
    
    if (recipient != null) {
      
      final String phoneNumber = recipient.getNumber();
      
      Button contactButton = Helper.createContactButton(this, recipient);

      // The raw number is stored as the tag and cleaned again on removal, so it matches the
      // cleaned entry added below.
      contactButton.setTag(phoneNumber);
      contactButton.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View v) {
          
          contactsRow.removeView(v);
          // List.remove(Object) drops only the first equal entry, so a number added twice needs
          // two clicks to disappear from the list.
          boolean removed = recipientsNumbers.remove(Helper.cleanNumber( (String) v.getTag()));
          Logger.Debug("Removing number: " + v.getTag() + ". Results: " + removed);
          
        }
      });

      contactsRow.addView(contactButton, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

      recipientsNumbers.add(Helper.cleanNumber(phoneNumber));

      Logger.Debug("Added " + phoneNumber + " as recipient");
      
      btnChooseContacts.setText("Choose More Contacts");
      
    }
    
  }
  
  /**
   * The three items use ids 0, 1 and 2 with orders 0, 1 and 2, so they appear as settings, reset
   * and messages.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);

    // Add buttons for preferences and reset
    menu.add(0, SETTING_MENU, 0, R.string.menu_settings).setIcon(R.drawable.ic_menu_preferences);
    menu.add(0, RESET_MENU, 1, R.string.reset).setIcon(R.drawable.ic_menu_revert);
    menu.add(0, VIEW_MESSAGES_MENU, 2, R.string.menu_view_messages).setIcon(R.drawable.ic_menu_friendslist);

    return true;
  }
  
  private static final int VIEW_MESSAGES_MENU = 1;

  @Override
  public boolean onMenuItemSelected(int featureId, MenuItem item) {
    switch (item.getItemId()) {
      case SETTING_MENU:
        startPreferencesActivity();
        return true;
        
      case VIEW_MESSAGES_MENU:
        {
          Intent intent = new Intent(this, MessagesActivity.class);
          // The messages screen is opened with the SYNC action set on the intent.
          intent.setAction("android.intent.action.SYNC");
          startActivity(intent);
          return true;
        }
      case RESET_MENU:
        reset();
        return true;

      default:
        return super.onMenuItemSelected(featureId, item);
    }
  }

  /**
   * Preferences open with RESULT_FROM_PREF so that onActivityResult can check the username when
   * the user comes back.
   */
  private void startPreferencesActivity() {
    Intent prefIntent = new Intent(this, Preferences.class);
    startActivityForResult(prefIntent, RESULT_FROM_PREF);
  }

  /**
   * Sends each result code from the worker threads to its UI-thread handler method. Unknown codes
   * are only logged.
   */
  class S3Handler extends Handler {

    @Override
    public void handleMessage(Message msg) {

      switch(msg.what) {

        case SendMessageSuccess:
          onSendMessageSuccess(msg);
          break;

        case SendMessageFailure:
          onSendMessageFailure(msg);
          break;

        case CreateUserFailure:
          onCreateUserFailure(msg);
          break;

        case CreateUserSuccess:
          onCreateUserSuccess(msg);
          break;

        default:
          Logger.Warn("unknwon what: " + msg.what);
      }

      super.handleMessage(msg);
    }

  }

  /**
   * Registers or updates the user on the server. It requires a push key, a username and a phone
   * number, and starts at most one request at a time. The worker posts CreateUserSuccess with the
   * new id, or CreateUserFailure with the error message.
   */
  public void createUser() {

    //if there is a push key
    if (!Helper.hasValue(Hoot.pushkey)) {

      Logger.Warn("Haven't received push key yet!");

      Toast.makeText(this, "Haven't received push key yet. Try again in a few seconds!", Toast.LENGTH_SHORT).show();

      return;

    }

    boolean hasUsername = Helper.hasValue(Hoot.username);
    boolean hasNumber = Helper.hasValue(Hoot.userNumber);

    // A missing name or number gives a toast naming what is missing and opens preferences instead
    // of sending the request.
    if (!hasUsername || !hasNumber) {

      String toastText = "Enter your username and phone number to get started!";

      if (!hasUsername && !hasNumber) {
        toastText = "Enter your username and phone number to get started!";
      }
      else if (!hasUsername) {
        toastText = "Enter your username to get started!";
      }
      else if (!hasNumber) {
        toastText = "Enter your phone number to get started!";
      }

      Toast.makeText(getApplicationContext(),
          toastText,
          Toast.LENGTH_LONG).show();

      //jump them to the prefs
      startPreferencesActivity();
      return;

    }

    //check if we are already executing a create user request
    if (createUserRunning) {
      return;
    }

    createUserRunning = true;

    createUserWaitDialog = 
        ProgressDialog.show(SendActivity.this, "", 
            "Updating your information ...", true);

    Thread t = new Thread() {

      public void run() {

        //construct registration message
        CreateUserRequest reqJson = new CreateUserRequest("0.1", Hoot.pushkey, Hoot.userNumber, Hoot.username, "Android", String.valueOf(Build.VERSION.SDK_INT));

        try {

          HttpResponse response = executeCreateUserRequest(reqJson);

          // The response stream is parsed straight into the generic Response type; the
          // TypeReference keeps the CreateUserResponse parameter.
          Response<CreateUserResponse> rsp = mapper.readValue(response.getEntity().getContent(), new TypeReference<Response<CreateUserResponse>>() {});

          if (rsp.isError()) {

            ErrorResponse errorRsp = rsp.getErrorResponse();
            Logger.Error("Json Error Response: " + errorRsp.getMsg());

          }
          
          Hoot.userId = rsp.getResponse().getUserId();
          
          // A negative id counts as a failure and takes the CreateUserFailure path.
          if (Hoot.userId < 0) {
            throw new Exception("Could not retrieve proper user id value: " + Hoot.userId);
          }

          Message msg = mHandler.obtainMessage();
          
          msg.what = CreateUserSuccess;

          Bundle b = new Bundle();
          b.putLong("mUserId", Hoot.userId);

          msg.setData(b);
          mHandler.sendMessage(msg);

        } catch (Exception e) {

          e.printStackTrace();

          Message msg = mHandler.obtainMessage();
          msg.what = CreateUserFailure;

          Bundle b = new Bundle();
          b.putString("msg", e.getMessage());
          msg.setData(b);

          mHandler.sendMessage(msg);          

        }



      }

    };
    //Launch worker thread to send the create user request to the server
    t.start();

  }

  /**
   * Executes JSON Http Request to CreateUser endpoint on Hoot server
   */
  public HttpResponse executeCreateUserRequest(CreateUserRequest req) throws Exception {

    String jsonBody = mapper.writeValueAsString(req);

    Logger.Debug("Sending HTTP JSON to CreateUser: " + jsonBody);

    return HttpUtils.processJsonRequest(Hoot.BASE_URL, "json/CreateUser", jsonBody);

  }

  /**
   * Executes JSON Http Request to SendMessage endpoint on hoot server
   */
  public HttpResponse executeSendMessageRequest(SendMessageRequest req) throws Exception {

    String jsonBody = mapper.writeValueAsString(req);

    Logger.Debug("Sending HTTP JSON to SendMessage: " + jsonBody);

    return HttpUtils.processJsonRequest(Hoot.BASE_URL, "json/SendMessage", jsonBody);

  }

  /**
   * Returns true only for a user who is ready to send. That is either at once, when Hoot already
   * holds a name, a number and an id above 0, or after loading saved preferences that show a
   * registered id of 0 or more and a known push key. Every other case returns false after starting
   * the missing step: preferences, a push key request or createUser.
   */
  private boolean initialize() {

    boolean retVal = false;

    if (Helper.hasValue(Hoot.username) && Helper.hasValue(Hoot.userNumber)
        && Hoot.userId > 0) {

      retVal = true;

      //we have a username, a phone number and a user id

    }

    else {

      SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

      boolean enablePush = false;

      String defaultNumber = settings.getString("clientNumber", null);

      // With no saved number, the SIM line number is cleaned and saved as clientNumber. It may
      // still be empty, which sends the user to preferences below.
      if (!Helper.hasValue(defaultNumber)) {

        //use number from cell phone
        SharedPreferences.Editor editor = settings.edit();

        TelephonyManager tm = (TelephonyManager)
        getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        defaultNumber = tm.getLine1Number();
        String cleanedNumber = Helper.cleanNumber(defaultNumber);
        Logger.Info("Got default number: " + cleanedNumber);
        editor.putString("clientNumber", cleanedNumber);
        editor.commit();
      }

      enablePush = settings.getBoolean("enablePush", true);

      Hoot.username = settings.getString("clientName", null);
      Hoot.userId = settings.getLong("clientId", -1); 
      // The current Hoot.registered value is the default, so a missing preference leaves it
      // unchanged.
      Hoot.registered = settings.getBoolean("registered", Hoot.registered);

      Hoot.userNumber = settings.getString("clientNumber", null);

      if (!Helper.hasValue(Hoot.username)) {

        Toast.makeText(this, "Choose a username to get started. This is how your friends will identify your messages", Toast.LENGTH_LONG).show();

        //TODO: create user?
        Helper.initPush(SendActivity.this);

        startPreferencesActivity();

       
      }

      else if (!Helper.hasValue(Hoot.userNumber)) {
        
        Toast.makeText(this, "We couldn't figure out your phone number! Please enter your phone number so others can identity your messages", Toast.LENGTH_LONG).show();
        
        startPreferencesActivity();
        
      }

      else {

        Hoot.username = Helper.capitalizeFirstLetter(Hoot.username);
        
        // The push key saved as hootId by an earlier run is reused until the push callback
        // supplies one.
        String tempPushId = settings.getString("hootId", null);

        //if there was a prev push key saved, that will suffice for now until the callback comes back
        if (Helper.hasValue(tempPushId)) {
          Hoot.pushkey = tempPushId;
        }

        // Push is requested only when it is enabled, no key is known and no request is already in
        // flight; the method then returns false and is called again later.
        if (enablePush && !Helper.hasValue(Hoot.pushkey) && !Hoot.requestingApid) {
          //push is enabled and no push id yet. request an APID
          Helper.initPush(SendActivity.this);

          //we'll come back here later

        }

        else {

          Logger.Info("push id: '" + tempPushId + "' userid: '" + Hoot.userId + "' name: '" + Hoot.username + "' number: '" + Hoot.userNumber + "'");

          if (!Helper.hasValue(Hoot.pushkey)) {
            Logger.Warn("Have not received APId yet!");
          }

          else {

            //save the current push key as HootId
            if (Helper.hasValue(Hoot.pushkey)) {
              // Saving the key lets a later start reuse it without waiting for the push callback.
              settings.edit().putString("hootId", Hoot.pushkey).commit();
            }

            //check if they had already signed up for Hoot
            if (Hoot.userId >= 0 && Hoot.registered) {
              retVal = true;
            }

            else {

              createUser();

            }

          }


        }

      }

    }

    return retVal;

  }

}
