/*
 * Shows an incoming voice message delivered by push. onCreate binds the views and passes the
 * launching intent to handleIntent, which reads the sender, date, audio URL and recipients,
 * resolves names through ContactAccessor, inserts a HootMessage via HootFactory and calls
 * playMessage. playMessage fetches HTTP audio into a local file on a worker thread, or treats any
 * other URL as a local path, and records the file in lastPlayedFile. The worker then posts success
 * or failure to mHandler, which updates the views. On success the icon becomes a play/stop toggle
 * driving a MediaPlayer, and stopPlaying releases the player and saves the read state.
 */
package com.jalvito.hoot.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.R;
import com.jalvito.hoot.api.HootFactory;
import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.helper.Helper;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootMessage;
import com.jalvito.hoot.model.HootUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PushReceivedActivity extends Activity 
{	
	
	/**
	 * A new player is created for each playback and released in stopPlaying or when setup fails.
	 */
	private MediaPlayer mp;
	
	/**
	 * Set in handleIntent; the reply buttons null-check it before use.
	 */
	private HootMessage msg;
	
	TextView txtUpper, txtLower;
	private TextView txtRecipients;
	ImageView imgDialogIcon;
	private LinearLayout recipientsList;
	Button btnReply;
	Button btnReplyAll;
	/**
	 * Chooses between play and stop when the icon is clicked; set by playAudioMessageFromFile,
	 * cleared by stopPlaying and on playback failure.
	 */
	private boolean isPlaying;
	
	/**
	 * Intent extra keys read by handleIntent.
	 */
	public static final String SenderNumber = "sender";
	public static final String DateSent = "date";
	public static final String AudioUrl = "audioUrl";
	public static final String RecipientsSplit = "recipients";
	public static final String Length = "length";

	@Override
	public void onStart(){
	   super.onStart();
	   Helper.startFlurry(this);
	}
	
	@Override
	public void onStop(){
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}
			
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		
		setContentView(R.layout.play_message_activity);      
        
		//views
		txtUpper = (TextView)findViewById(R.id.txtUpper);	
		txtLower = (TextView)findViewById(R.id.txtLower);
		txtRecipients = (TextView)findViewById(R.id.txtRecipients);
		imgDialogIcon = (ImageView)findViewById(R.id.imgDialogIcon);
		recipientsList = (LinearLayout)findViewById(R.id.recipientsList);		
		btnReply = (Button)findViewById(R.id.btnReply);
		btnReplyAll = (Button)findViewById(R.id.btnReplyAll);
		btnReply.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) 
			{
				// msg.getId() is the inserted row id only if handleIntent got a URI back;
				// otherwise it stays 0 from the constructor.
				if (msg != null)
					HootMessage.reply(getApplicationContext(), msg.getId());			
			}
		});
		
		btnReplyAll.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) 
			{
				if (msg != null)
					HootMessage.replyAll(getApplicationContext(), msg.getId());
			}
		});
		
		// The payload is only logged and split here; the message fields come from separate extras
		// read in handleIntent.
		String payload = getIntent().getExtras().getString("payload");
		Logger.Info("we just received a push baby with payload = [" + payload + "]");
    
		Intent intent = getIntent();
		handleIntent(intent);
		//payload fields are separated by a comma
		String[] splits = payload.split(",");
		// Too few fields is only logged; onCreate continues and the Flurry event is still
		// recorded.
		if (splits.length < 3)
		{
			Logger.Error("Could not parse payload!");
		}

		//record received event in Flurry
		FlurryAgent.logEvent("push received");
	}//onCreate
	
	/**
	 * Created while the activity is constructed on the main thread, so messages sent from the
	 * download thread run there and may touch views.
	 */
	final S3Handler mHandler = new S3Handler();
	class S3Handler extends Handler
	{
		public S3Handler ()
		{
			super();
		}
		
		@Override
		public void handleMessage(Message msg){
			// Dispatches on the what codes defined below; any other code is logged and ignored.
			switch (msg.what)
			{
				case S3FileDownload:
					s3DownloadSuccess(msg);
					break;
				case S3FileDownloadFailure:
					s3DownloadFailure();
					break;
				default:
					Logger.Warn("unknwon what");
					break;
			}			
			super.handleMessage(msg);
		}
	}

	private static final int S3FileDownload = 0;
	private static final int S3FileDownloadFailure = 1;
	/**
	 * Written by the download thread or reset in playMessage, and read when playback starts.
	 */
	private File lastPlayedFile;
	
	private void handleIntent(Intent intent) {
		String senderNumber = intent.getStringExtra(SenderNumber);
		String dateSent = intent.getStringExtra(DateSent);
		String audioUrl = intent.getStringExtra(AudioUrl);
		String recipientSplit = intent.getStringExtra(RecipientsSplit);
		//recipients are split by a #
		String[] recipients = recipientSplit.split("#");
		
		// Falls back to "Unknown [number]" when there is no contact or the contact's name is
		// empty.
		String senderName = "Unknown [" + senderNumber + "]";
		HootUser u = ContactAccessor.getInstance().getContactByNumber(this, senderNumber);
		if (u != null && Helper.hasValue(u.getName()))
		{
			senderName = u.getName();
		}
		
		// The placeholder user is only needed for getPhoto below; a found contact with an empty
		// name keeps its own data.
		if (u == null)
		{
			u = new HootUser();
			u.setName("Unknown [" + senderNumber + "]");
		}
		
		//set view
		if (recipients != null && recipients.length > 1)
		{
			setRecipients (recipients);
		}
		else
		{
			txtRecipients.setVisibility(View.GONE);
		}
		
		// The id starts at 0 and is replaced by the inserted row id below; dateSent goes through
		// Date.parse, which returns milliseconds.
		msg = new HootMessage(
				0,
				senderNumber,
				senderName,
				audioUrl,
				true,
				false,	
				Date.parse(dateSent),
				null,
				false,
				null,
				false,
				0);
		
		List<HootMessage> messages = new ArrayList<HootMessage>(1);
		messages.add(msg);
		// insertHootMessages takes a list, hence the one-element list; the last path segment of
		// the returned URI is the new id, so a URI ending in /42 gives 42.
		List<Uri> newUris = HootFactory.insertHootMessages(this, messages);
		if (newUris.size() >= 1)
		{
			Logger.Info("Created new HootMessage from PushReceivedActivity: " + Long.parseLong(newUris.get(0).getLastPathSegment()));		
			msg.setId(Long.parseLong(newUris.get(0).getLastPathSegment()));
		}
		
		txtUpper.setText(senderName + " says:");
		txtUpper.setPadding(5, 0, 0, 0);
		txtUpper.setTextSize(14.0f);
		// The contact photo is placed above the header text.
		txtUpper.setCompoundDrawablesWithIntrinsicBounds(null, u.getPhoto(this,36), null, null);
		
		txtLower.setText("Downloading ... ");
		// Marked read before playback; playMessage then persists the message through
		// HootFactory.update.
		msg.setIsRead(true);
		playMessage(msg);
	}//handleIntent
	
	private void setRecipients (String[] recipients)
	{		
		ArrayList<HootUser> users = new ArrayList<HootUser>();
		for (int i = 0; i < recipients.length; i++)
		{
			Logger.Debug("Got recipient " + i + " [" + recipients[i] + "]");
			HootUser u = ContactAccessor.getInstance().getContactByNumber(this, recipients[i]);
			if (u == null)
			{
				u = new HootUser();
				u.setName("Unknown <" + recipients[i] + ">");
				u.setNumber(recipients[i]);
			}
			// Every recipient shows, contact or not, except the user's own number.
			if (recipients[i].equals(Hoot.userNumber) == false)
			{
				users.add(u);
			}
		}
		
		for (HootUser u2 : users)
		{
			// Each remaining user becomes one full-width row built by
			// Helper.createContactTextView.
			recipientsList.addView(Helper.createContactTextView(this, u2), new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			Logger.Debug("Adding new recipient to view: " + u2.getName());	
		}
	}
	
	public void s3DownloadFailure()
	{
		Logger.Error("Audio File download failed!");
		txtLower.setText("Error getting message!");
		
		// The failure is also reported to Flurry.
		FlurryAgent.onError("S3 download failure", "", "");
	}
	
	public void s3DownloadSuccess(Message msg)
	{
 		txtLower.setText("Done!");
	
		Bitmap bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.play_48);
		imgDialogIcon.setImageBitmap(bmImg);  
		// After a successful fetch the icon becomes a play/stop toggle, and playback starts right
		// away without a click.
		imgDialogIcon.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				if (!isPlaying)
					playAudioMessageFromFile();
				else
					stopPlaying();
			}
		});
		playAudioMessageFromFile();
		
		FlurryAgent.onEvent("S3 Download success");
	}
	
	
	
	public void playAudioMessageFromFile()
	{
		isPlaying = true;
		
		// A fresh player is needed because stopPlaying and the failure path release the previous
		// one.
		mp = new MediaPlayer();
		imgDialogIcon.setImageResource(R.drawable.stop_48);
		Logger.Info("Playing received message");
		MediaPlayer.OnCompletionListener listener = new MediaPlayer.OnCompletionListener() 
		{
			public void onCompletion(MediaPlayer mp) 
			{
				stopPlaying();
			}
		};
		mp.setOnCompletionListener(listener);
			
		// A missing file is only logged; opening it below then throws, and the catch clears
		// isPlaying and shows the error.
		if  (lastPlayedFile == null || lastPlayedFile.exists() == false)
		{
			Logger.Error("Could not get downloaded audio file");
		}
		
		try 
		{
			// The data source is set from the file descriptor; the stream is closed before
			// prepare(), which blocks until the player is ready.
			FileInputStream fis = new FileInputStream(lastPlayedFile);
			mp.setDataSource(fis.getFD());
			fis.close();
			mp.prepare();
			mp.start();
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			isPlaying = false;
			// On any failure the player is released and isPlaying cleared, so a later click tries
			// playback again.
			mp.release();
			imgDialogIcon.setImageResource(R.drawable.error_message);
			txtLower.setText("Could not play message: " + e.getLocalizedMessage());
		}
	}//playAudioMessage
	
	private void stopPlaying()
	{
		// Reached from the completion listener or a stop click; the released player is not reused,
		// because the next play creates a new one.
		mp.release();
		Logger.Info("MediaPlayer.OnCompletionListener - MediaPlayer Released");
		imgDialogIcon.setImageResource(R.drawable.play_48);
		txtLower.setText("Press Play to hear it again");
		isPlaying = false;
		// A 100 ms vibration marks the end of playback.
		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		long milliseconds = 100;
		v.vibrate(milliseconds);
		msg.setIsRead(true);
		// Saves the read flag to the stored message.
		HootFactory.update(this, msg);
	}//stopPlaying
	
	private void playMessage (final HootMessage msg)
	{
		// The new flag is cleared and saved before the fetch, whether or not it later succeeds.
		msg.setIsNew(false);
		HootFactory.update(this, msg);
		try 
		{
			final String mediaUrl = msg.getAudioUrl();            
			// Network and file I/O run on this thread; its results reach the views only through
			// mHandler.
			Thread t = new Thread () {
	        	public void run () {
	        		try 
	        		{	            	
	      	           	Uri mediaUri = Uri.parse(mediaUrl);	      	           	
	      				Logger.Info("Retreiving audio file: " + mediaUrl);
	      				
	      				if (Helper.isHttp(mediaUri))
	      				{
	      					URL url = new URL(mediaUrl);	      					
	      	                URLConnection cn = url.openConnection();
	      	                InputStream is = cn.getInputStream();          	                		                	                	                
	      	              	// The local file is named after the message's sent time under a
	      	              	// sanitized app files path.
	      	              	File mediaFile = new File(Helper.sanitizePath("/Android/data/com.jalvito.hoot/files/" + msg.getTimeSent()));
	      	              	lastPlayedFile = mediaFile;
	      	              	  	                		                	                	                	                	                                
	      	                FileOutputStream fos = new FileOutputStream(mediaFile);	      	       
	 
	      	                // Copies in 16 KB chunks until read reports end of stream.
	      	                byte[] buf = new byte[16384];
	      	                int numread = 0;
	      	               
	      	                Logger.Info("FileOutputStream - downloading");
	      	                while ((numread = is.read(buf)) > 0) 
	      	                {
	      	                    fos.write(buf, 0, numread);
	      	                }	
	      	            	fos.flush();
	      	                fos.close();
	      	                is.close();
	      	                // The stored message's audio URL is rewritten to the local path, so
	      	                // later reads use the downloaded file.
	      	                msg.setAudioUrl(mediaFile.getAbsolutePath());
	      	                Logger.Info("Message " + msg.getId() + " set with audio path: " + mediaFile.getAbsolutePath());
	      	                HootFactory.update(getApplicationContext(), msg);
	      	                Logger.Info("FileOutputStream - saved");
	      				}//http
	      				else
	      				{
	      					// A non-HTTP URL is used directly as a file path, with nothing copied.
	      					lastPlayedFile = new File(mediaUrl);
	      				}
	      				// This local msg is the handler Message and shadows the HootMessage
	      				// parameter inside this block.
	      				Message msg = mHandler.obtainMessage();
		 				msg.what = S3FileDownload;
		 				mHandler.sendMessage(msg);
	        		} 
	        		catch (Exception e) 
	        		{
	        			e.printStackTrace(); 
	        			Logger.Info("Could not download file: " + e.getMessage());
	        			Message msg = mHandler.obtainMessage();
		 				msg.what = S3FileDownloadFailure;
		 				// The exception text travels in the message's data Bundle under
		 				// Helper.ERROR_MESSAGE.
		 				msg.getData().putString(Helper.ERROR_MESSAGE, e.getMessage());
		 				mHandler.sendMessage(msg);
	        		}
	        	}
	        };
	        
	        // Forget any earlier file before the worker sets this message's.
	        lastPlayedFile = null;
	        t.start();
		}//try
		catch (Exception e)
		{			
			e.printStackTrace();
			if (imgDialogIcon != null && txtUpper != null)
			{
				Bitmap bmImg = BitmapFactory.decodeResource(getResources(), R.drawable.error_message);
				imgDialogIcon.setImageBitmap(bmImg);        	
				txtUpper.setText("Could not play message: " + e.getLocalizedMessage());
			}
		}
	}

}//class
