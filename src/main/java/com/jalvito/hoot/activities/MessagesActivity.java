/*
 * Lists the stored voice messages, fetches new ones from the server, and lets the user play, reply
 * to, inspect or delete a chosen message. On create it makes sure the intent carries a content
 * URI. It then either sends an unregistered user to the preferences screen or starts a background
 * refresh, and binds a cursor of unarchived messages, newest first, to the list through
 * EfficientAdapter. Network and download work runs on plain threads that touch no views: each
 * leaves its result in a field (receivedMessages or lastPlayedFile) and posts a what code to
 * mHandler, which calls the matching success or failure method on the UI thread. Playing opens a
 * dialog at once and starts the player only after the audio is local, so the Stop button, the
 * completion listener and s3DownloadSuccess all share the mp field.
 */
package com.jalvito.hoot.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ocpsoft.pretty.time.PrettyTime;
import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.helper.HttpUtils;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootMessageProvider;
import com.jalvito.hoot.model.HootUser;
import com.jalvito.s3.impl.AmazonS3FileStorageImpl;

import hoot.json.reqest.GetMessagesRequest;
import hoot.json.response.ErrorResponse;
import hoot.json.response.GetMessagesResponse;
import hoot.json.response.ReceivedMessage;
import hoot.json.response.Response;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MessagesActivity extends ListActivity {

	public static final int MENU_ITEM_DELETE = Menu.FIRST;
	public static final int MENU_ITEM_INSERT = Menu.FIRST + 1;

	public static boolean register = false;
	private static final String TAG = "MessagesActivity";

	/**
	 * These should relate to the number of items in the 'projection' array from
	 * HootMessageProvider (by zero based index)
	 */
	private static final int COLUMN_INDEX_TITLE = 1;

	private static final int DELETE_ALL_MENU = 1;
	private static final int BACK_TO_SEND_MENU = 0;
	private static final int REFRESH_MESSAGES = 2;
	private AlertDialog.Builder builder;
	private ReceivedMessage[] receivedMessages;
	/**
	 * The what codes posted to mHandler by the download worker; with RefreshMessagesSuccess and
	 * RefreshMessagesFailure they take the distinct values 1 to 4 that ThreadCompletionHandler
	 * switches on, so a new code must not reuse any of them.
	 */
	private final int S3FileDownload = 1;
	private final int S3FileDownloadFailure = 2;
	protected static final int RefreshMessagesSuccess = 3;
	protected static final int RefreshMessagesFailure = 4;
	private AlertDialog messageDetailsDialog;
	private TextView dialogText;
	private AlertDialog playMessageDialog;
	/**
	 * Static so the static EfficientAdapter can format row times; onCreate sets it before the
	 * adapter is built, and every row bind depends on it.
	 */
	private static PrettyTime prettyTime;
	private EfficientAdapter adapter;
	private int messagesCount;
	/**
	 * Written by the download worker and read by s3DownloadSuccess on the UI thread; the worker
	 * posts its handler message only after the write, which orders the two.
	 */
	private static File lastPlayedFile;
	private ImageView icon;
	/**
	 * Player of the open play dialog; null until s3DownloadSuccess creates it, and null again
	 * after Stop or a failed start.
	 */
	private MediaPlayer mp;
	/**
	 * Built while the activity is constructed, so it handles messages on the UI thread, which is
	 * why its callbacks may update views.
	 */
	final ThreadCompletionHandler mHandler = new ThreadCompletionHandler();
	private HootMessageProvider messageProvider;

	/**
	 * JSON mapper for requests and responses.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public void onStart() {
		super.onStart();
		String flurryId = getString(R.string.flurryId);
		// The Flurry session opened here is closed in onStop, so each visible period of the screen
		// counts as one session.
		FlurryAgent.onStartSession(this, flurryId);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Makes the volume keys adjust the music stream, which is the stream MediaPlayer uses by
		// default for playback.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.messagesCount = 0;
		Helper.getDirectoryOfRecordings();
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SHORTCUT);

		Logger.Info("Calling HootMessageProvider onCreate");
		this.messageProvider = new HootMessageProvider();
		messageProvider.onCreate();
		Logger.Info("Finished calling HootMessageProvider onCreate");

		MessagesActivity.prettyTime = new PrettyTime();
		Intent intent = getIntent();
		// Must run before the query below: it fills in the default content URI when the intent had
		// none, and getData() there would otherwise be null.
		handleIntent(intent);
		// set long press context menu on the listView
		this.getListView().setOnCreateContextMenuListener(this);

		Logger.Info("Querying the content: "+getIntent().getData().toString());
		// Only rows with archived=0 are shown, ordered by timeSent descending; managedQuery ties
		// the cursor's lifetime to the activity.
		Cursor cursor = managedQuery(getIntent().getData(), HootMessageProvider.PROJECTION, "archived=0", null, "timeSent desc");
		messagesCount = cursor.getCount();
		Logger.Info("Finished Querying the content. "+messagesCount+" existing messages");

		// Used to map message entries from the database to views
		adapter = new EfficientAdapter(
				this,
				R.layout.message_item, cursor, new String[] {
						"senderName",
						"timeSent" }, new int[] { R.id.txtName, R.id.txtTimestamp });
		// The row contents are set by name in bindViewHelper, so the from and to arrays above do
		// not decide what a row shows.
		setListAdapter(adapter);

		registerForContextMenu(getListView());
	}

	public void handleIntent(Intent intent) {
		if (intent.getData() == null) {
			intent.setData(Hoot.Hoots.CONTENT_URI);
		}
		
		// if user isn't registered, ask for registration and open the preferences.
		if(Hoot.userId < 1) {
			Toast t = Toast.makeText(this, "You need to register first! Enter your information to get started", Toast.LENGTH_LONG);
			t.show();
			startPreferencesActivity();
		} else {
			refreshMessages(false);
		}
	}
	
	private void startPreferencesActivity() {
		// Intent to start `Preferences` Activity
		Intent prefIntent = new Intent(this, Preferences.class);
		startActivity(prefIntent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.message, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id the adapter took from the cursor's _id column, which the calls
		// below use as the message id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.playMenu:
			// Play
			HootMessage msg = HootFactory.getMessageById(this, info.id);
			playMessage(msg);
			return true;
		case R.id.reply:
			HootMessage.reply(this, info.id);
			return true;
		case R.id.replyAll:
			HootMessage.replyAll(this, info.id);
			return true;
		case R.id.viewDetails:
			// Details
			HootMessage detailsMsg = HootFactory.getMessageById(this, info.id);
			viewMessageDetails(detailsMsg);
			return true;
		case R.id.delete:
			HootMessage.delete(this, info.id);
			// Requerying reloads the cursor so the deleted row leaves the list straight away.
			adapter.getCursor().requery();
			Toast.makeText(this, "Deleted message", Toast.LENGTH_SHORT).show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Builds a dialog showing the send time, the sender and one contact button per recipient.
	 */
	private void viewMessageDetails(HootMessage detailsMsg) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.view_message_details_dialog, (ViewGroup) findViewById(R.id.layout_root));
		TextView txtTimeSent = (TextView) layout.findViewById(R.id.txtDialogTimeSent);

		LinearLayout recipientsLayout = (LinearLayout) layout.findViewById(R.id.recipients);
		TextView txtRecipientLabel = (TextView) layout.findViewById(R.id.txtRecipientLabel);

		// fill up the recipient buttons.
		if (detailsMsg.getRecipients() == null || detailsMsg.getRecipients().length < 1) {
			txtRecipientLabel.setVisibility(View.INVISIBLE);
		} else {
			for (int i = 0; i < detailsMsg.getRecipients().length; i++) {
				String recipNumber = detailsMsg.getRecipients()[i];

				// The number is cleaned before the contact lookup, and each recipient gets one
				// full-width button. A number with no contact shows under a placeholder name.
				HootUser user = ContactAccessor.getInstance().getContactByNumber(this, Helper.cleanNumber(recipNumber));
				if (user == null) {
					user = new HootUser();
					user.setName("Unknown: [" + recipNumber + "]");
					user.setNumber(recipNumber);
				}
				Button btnUser = Helper.createContactButton(this, user);
				recipientsLayout.addView(btnUser, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
		}

		// getTimeSent is epoch milliseconds, shown here as a local date string.
		txtTimeSent.setText((new Date(detailsMsg.getTimeSent())).toLocaleString());

		builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		// set up dialog buttons
		builder.setCancelable(true).setNegativeButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.Info("clicking stop");
				dialog.dismiss();
			}
		});

		messageDetailsDialog = builder.create();
		// When the sender name has no value, the title falls back to the sender's number.
		if (Helper.hasValue(detailsMsg.getSenderName())) {
			messageDetailsDialog.setTitle("From " + detailsMsg.getSenderName());
		} else {
			messageDetailsDialog.setTitle("From " + detailsMsg.getSenderNumber());
		}
		messageDetailsDialog.show();
	}


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// A negative id is only logged, and nothing plays.
		if (id < 0) {
			Logger.Warn("Clicked on id: " + id);
		} else {
			Logger.Info("Clicked on id: " + id + ". position: " + position);
			// Reads the id that bindViewHelper stored with setTag rather than the id parameter;
			// both come from the _id column.
			Long msgId = (Long)v.getTag();
			HootMessage msg = HootFactory.getMessageById(getApplicationContext(), msgId);
			playMessage(msg);
		}
	}

	/**
	 * Shows the play dialog, marks the message read, then fetches the audio on a worker thread;
	 * playback itself starts in s3DownloadSuccess.
	 */
	private void playMessage(final HootMessage msg) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Stop acts on this dialog's own player, made once its audio is in.
		mp = null;

		View layout = inflater.inflate(R.layout.play_message_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		TextView text = (TextView) layout.findViewById(R.id.txtUpper);
		Date date = new Date(msg.getTimeSent());
		text.setText("sent " + prettyTime.format(date));

		builder = new AlertDialog.Builder(this);
		builder.setView(layout);

		// set up dialog buttons
		builder.setCancelable(true).setNegativeButton("Stop",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Logger.Info("clicking stop");
						dialog.dismiss();
						// There is no player until the audio is in, or once it failed to play.
						if (mp != null) {
							if (mp.isPlaying()) {
								mp.stop();
							}
							mp.release();
							mp = null;
						}
					}
				});

		playMessageDialog = builder.create();
		playMessageDialog.setTitle(msg.getSenderName());
		playMessageDialog.show();
		// The message is saved as read before the download starts, so a failed download still
		// leaves it read, and its row shows the open-mail icon once bound again.
		msg.setIsNew(false);
		msg.setIsRead(true);
		HootFactory.update(this, msg);
		
		try {
			dialogText = (TextView) playMessageDialog.findViewById(R.id.txtLower);
			icon = (ImageView) playMessageDialog.findViewById(R.id.imgDialogIcon);
			final String mediaUrl = msg.getAudioUrl();

			// download the audio if needed, then report back to the handler
			Thread t = new Thread() {
				public void run() {
					try {
						Uri mediaUri = Uri.parse(mediaUrl);
						Logger.Info("audio file: " + mediaUrl);
						// For an http URL the file is downloaded and audioUrl is rewritten to the
						// local path and saved; later plays then take the else branch, and the row
						// switches from the download icon to the play icon.
						if (Helper.isHttp(mediaUri)) {
							File mediaFile = new AmazonS3FileStorageImpl().getMessage(msg);
							
							lastPlayedFile = mediaFile;
							msg.setAudioUrl(mediaFile.getAbsolutePath());
							Logger.Info("Message " + msg.getId() + "audio path: " + mediaFile.getAbsolutePath());
							HootFactory.update(getApplicationContext(), msg);
							
							Logger.Info("FileOutputStream - saved");
						} else {
							// Any non-http URL is taken as a local file path, with no existence
							// check here.
							Logger.Info("Audio file exists locally: " + mediaUrl);
							lastPlayedFile = new File(mediaUrl);
						}
						
						// This android Message shadows the HootMessage msg for the rest of the
						// block; posting it runs s3DownloadSuccess on the UI thread after
						// lastPlayedFile has been set.
						Message msg = mHandler.obtainMessage();
						msg.what = S3FileDownload;
						mHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
						String message = "Could not download file: " + e.getMessage();
						Logger.Info(message);
						FlurryAgent.onError("S3 download failure", e.getMessage(), "");
						Message msg = mHandler.obtainMessage();
						msg.what = S3FileDownloadFailure;
						// The exception text travels in the message data under
						// Helper.ERROR_MESSAGE; s3DownloadFailure then closes the dialog.
						msg.getData().putString(Helper.ERROR_MESSAGE, e.getMessage());
						mHandler.sendMessage(msg);
					}
				}
			};

			// Forget the last message's file before the worker sets this one's.
			lastPlayedFile = null;
			t.start();

		} catch (Exception e) {
			e.printStackTrace();
			if (icon != null && dialogText != null) {
				Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.error_message);
				icon.setImageBitmap(bitmap);
				dialogText.setText("Could not play message: " + e.getLocalizedMessage());
			}
		}
	}
	
	/**
	 * Sets the play icon, creates the player with a completion listener, then opens lastPlayedFile
	 * and starts playback synchronously on the UI thread.
	 */
	public void s3DownloadSuccess(Message msg)
	{
		dialogText.setText("");
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.play_48);
		icon.setImageBitmap(bitmap);

		mp = new MediaPlayer();
		
		MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() {
			// This parameter is the finished player and shadows the field; releasing it and
			// dismissing the dialog ends the playback.
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				Logger.Info("MediaPlayer.OnCompletionListener - MediaPlayer Released");
				playMessageDialog.dismiss();
			}
		};
		
		mp.setOnCompletionListener(listener);
		// report when the downloaded file is missing
		if (lastPlayedFile == null || lastPlayedFile.exists() == false) {
			Logger.Error("Could not get downloaded audio file");
			FlurryAgent.onEvent("Could not get downloaded audio file");
		}

		try {
			FileInputStream fis = new FileInputStream(lastPlayedFile);
			mp.setDataSource(fis.getFD());
			// The descriptor may be closed once setDataSource returns; prepare runs synchronously
			// before start.
			fis.close();
			mp.prepare();
			mp.start();
		} catch (Exception e1) {
			e1.printStackTrace();
			icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.error_message));
			dialogText.setText("Could not play message: " + e1.getLocalizedMessage());
			// Releasing and nulling the player makes the Stop button skip it.
			mp.release();
			mp = null;
		}
	}
	
	/**
	 * Clears the file reference so nothing stale is played, tells the user, and closes the play
	 * dialog.
	 */
	public void s3DownloadFailure()
	{
		dialogText.setText("Could not play message!");
		lastPlayedFile = null;
		Toast.makeText(MessagesActivity.this, "Couldn't download the message ... ",Toast.LENGTH_LONG).show();
		playMessageDialog.dismiss();
	}
	
	public void getMessagesFailure(){
		Toast.makeText(MessagesActivity.this, "Failed to get new messages. Try again later!", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs after the refresh worker has stored receivedMessages and posted RefreshMessagesSuccess;
	 * each received message is wrapped, all are inserted, and the count shown is the size of the
	 * Uri list insertHootMessages returns.
	 */
	public void getMessagesSuccess(Message msg)
	{
		ArrayList<HootMessage> messages = new ArrayList<HootMessage>();
		
		for (int i = 0; i < receivedMessages.length; i++) 
		{
			HootMessage message = new HootMessage(this, receivedMessages[i]);
			messages.add(message);
		}
		
		// insert all messages
		List<Uri> newMessages = HootFactory.insertHootMessages(this, messages);
		
		// report how many messages were new
		Toast.makeText(
			MessagesActivity.this, 
			newMessages.size() + " new messages", 
			Toast.LENGTH_LONG)
			.show();

		setTitle(newMessages.size() + " new messages");
	}

	/**
	 * Adds the send, refresh and delete-read items to the options menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, BACK_TO_SEND_MENU, 0, R.string.send_message).setIcon(R.drawable.ic_menu_compose);
		menu.add(0, REFRESH_MESSAGES, 1, R.string.refresh_messages).setIcon(R.drawable.ic_menu_refresh);
		menu.add(0, DELETE_ALL_MENU, 2, R.string.delete_read).setIcon(R.drawable.ic_menu_delete);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Ids not matched here fall through to the superclass.
		switch (item.getItemId()) {
		case BACK_TO_SEND_MENU:
			Logger.Debug("Starting "+SendActivity.class.getCanonicalName());
			Intent i = new Intent(this, SendActivity.class);
			startActivity(i);
			return true;
		case DELETE_ALL_MENU:
			Logger.Debug("Clearing all old messaged");
			deleteAllReadMessages();
			return true;
		case REFRESH_MESSAGES:
			refreshMessages(false);
			return true;
		}

		return super.onMenuItemSelected(featureId, item);
	}

	/**
	 * lookForUnsent picks the toast text and is sent as the request flag; the callers shown here
	 * all pass false.
	 */
	private void refreshMessages(final boolean lookForUnsent) {
		if (lookForUnsent) {
			Toast.makeText(this,"Checking for new messages...", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this,"Checking if you have any messages...", Toast.LENGTH_LONG).show();
		}
		
		FlurryAgent.onEvent("Refreshing messages. Retreiving only unsent: " + lookForUnsent);

		Thread t = new Thread() {
			public void run() {
				// Request version "1.0" with the current user id; a user id below 1 never reaches
				// here through handleIntent.
				GetMessagesRequest req = new GetMessagesRequest("1.0", Hoot.userId, lookForUnsent);
				
				try {
					HttpResponse response = executeGetMessagesRequest(req);
					// The TypeReference keeps the generic type so Jackson builds a
					// Response<GetMessagesResponse> instead of a raw map.
					Response<GetMessagesResponse> rsp = mapper.readValue(response.getEntity().getContent(), new TypeReference<Response<GetMessagesResponse>>() {});
	
					if (rsp.isError() == true) {
						ErrorResponse errorRsp = rsp.getErrorResponse();
						Logger.Error("Json Error Response: " + errorRsp.getMsg());
						Message msg = mHandler.obtainMessage();
						msg.what = RefreshMessagesFailure;
						mHandler.sendMessage(msg);
					} else {
						Logger.Info(rsp.getResponse().toString());
						// The field is written before the success code is posted, and
						// getMessagesSuccess reads it on the UI thread.
						MessagesActivity.this.receivedMessages = rsp.getResponse().getMessages();
						Message msg = mHandler.obtainMessage();
						msg.what = RefreshMessagesSuccess;
						mHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.what = RefreshMessagesFailure;
					Bundle b = new Bundle();
					b.putString("msg", e.getMessage());
					msg.setData(b);
					mHandler.sendMessage(msg);
				}
			}
		};
		t.start();
	}

	/**
	 * Serializes the request to JSON and sends it through HttpUtils to json/GetMessages under
	 * Hoot.BASE_URL; mapping and HTTP exceptions pass to the caller, which is the refresh worker.
	 */
	public HttpResponse executeGetMessagesRequest(GetMessagesRequest req) throws Exception{
		String jsonBody = mapper.writeValueAsString(req);
		Logger.Debug("Sending HTTP JSON to GetMessages: " + jsonBody);
		HttpResponse response = HttpUtils.processJsonRequest(Hoot.BASE_URL, "json/GetMessages", jsonBody);
		return response;
	}

	private void deleteAllReadMessages() {
		// Picks singular or plural: 1 gives "Deleted 1 message", while 0 or 3 give "Deleted 0
		// messages" and "Deleted 3 messages".
		int deleted = HootFactory.deleteRead(this);
		if (deleted == 1) {
			Toast.makeText(this, "Deleted " + deleted + " message",
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, "Deleted " + deleted + " messages",
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Provides the row views of the message list from the cursor.
	 */
	private static class EfficientAdapter extends CursorAdapter {
		private LayoutInflater mInflater;
		private int layout;

		/**
		 * Keeps only the row layout id; the cursor goes to CursorAdapter.
		 */
		public EfficientAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, c);
			this.layout = layout;
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// Called for recycled row views, so bindViewHelper must set every text, icon,
			// visibility and tag, or the previous row's values would remain.
			bindViewHelper(v, context);		
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflates a new row without attaching it to the parent and fills it at once.
			mInflater = LayoutInflater.from(context);
			View v = mInflater.inflate(layout, parent, false);
			bindViewHelper(v, context);
			return v;
		}

		private void bindViewHelper(View v, Context context) {
			// Uses getCursor(), the same cursor CursorAdapter passes in, already moved to the row
			// being drawn.
			Cursor c = getCursor();

			int idCol = c.getColumnIndex("_id");
			int isNewCol = c.getColumnIndex("isNew");

			int numberCol = c.getColumnIndex("sender");
			int recipientsCol = c.getColumnIndex("recipients");
			
			int timeCol = c.getColumnIndex("timeSent");
			int senderNameCol = c.getColumnIndex("senderName");
			int audioUrlCol = c.getColumnIndex("audioUrl");
			int lengthCol = c.getColumnIndex("length");
			
			long id = c.getLong(idCol);
			String numberStr = c.getString(numberCol);
			String nameStr = c.getString(senderNameCol);
			long timeStamp = c.getLong(timeCol);
			String isNewStr = c.getString(isNewCol);
			// The isNew column is read as text; only "1" counts as new, and any other value shows
			// as old.
			boolean isNew = isNewStr.equals("1");

			String audioUrl = c.getString(audioUrlCol);

			String recipient = c.getString(recipientsCol);
			String[] recipients = Helper.recipientsAsArray(recipient);
			
			long seconds = c.getLong(lengthCol);

			TextView name = (TextView) v.findViewById(R.id.txtName);
			TextView time = (TextView) v.findViewById(R.id.txtTimestamp);
			TextView txtLength = (TextView) v.findViewById(R.id.txtLength);
			ImageView icon = (ImageView) v.findViewById(R.id.imgIcon);
			TextView txtRecipients = (TextView) v.findViewById(R.id.txtRecipients);
			ImageView iconDownloaded = (ImageView) v.findViewById(R.id.imgPlay);

			if (!Helper.hasValue(nameStr)) {
				nameStr = numberStr;
			}
			
			name.setText(nameStr);
			time.setText("sent " + prettyTime.format(new Date(timeStamp)));
			
			// Length in seconds: 1 gives "1 second", 12 gives "12 seconds", and 0 or less hides
			// the text while INVISIBLE keeps the row height.
			if (seconds > 0)
			{
				if (seconds == 1)
				{
					txtLength.setText(seconds + " second");
				}
				else
				{
					txtLength.setText(seconds + " seconds");
				}
				txtLength.setVisibility(View.VISIBLE);
			}
			else {
				txtLength.setVisibility(View.INVISIBLE);
			}

			Bitmap iconBitmap;

			if (isNew) {
				Logger.Debug("Displaying NEW message of id: " + id + " length:"+seconds);
				iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mail_closed);
			} else {
				Logger.Debug("Displaying OLD message of id: " + id+ " length:"+seconds);
				iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.mail_open);
			}

			Bitmap downloadBitmap;
			// Matches the rewrite done after a download: a URL still starting with "http" shows
			// the download icon, and a local path shows the play icon.
			if (audioUrl.startsWith("http")) {
				downloadBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.download_dialog_22);
			} else {
				downloadBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_dialog_22);
			}
			
			// For three recipients the text reads " to 3 others"; one recipient or none hides it.
			if (recipients.length > 1) {
				txtRecipients.setText(" to "+recipients.length + " others");
				txtRecipients.setVisibility(View.VISIBLE);
			} else {
				txtRecipients.setVisibility(View.INVISIBLE);
			}

			/**
			 * Important to set the tag on the row so we can get the id from it.
			 */
			v.setTag(id);
			iconDownloaded.setImageBitmap(downloadBitmap);
			// When decoding returns null, the row keeps whatever icon its view already had.
			if (iconBitmap != null) {
				icon.setImageBitmap(iconBitmap);
			}

		}
	}
	
	/**
	 * Non-static so it can call the activity's success and failure methods; it dispatches on what,
	 * using the four codes defined in the activity.
	 */
	class ThreadCompletionHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case S3FileDownload:
					s3DownloadSuccess(msg);
					break;
				case S3FileDownloadFailure:
					s3DownloadFailure();
					break;
				case RefreshMessagesSuccess:
					getMessagesSuccess(msg);
					break;
				case RefreshMessagesFailure:
					getMessagesFailure();
					break;
				// Unknown codes are only logged.
				default: Logger.Warn("unknwon what");
					break;
			}
			super.handleMessage(msg);
		}
	}
}
