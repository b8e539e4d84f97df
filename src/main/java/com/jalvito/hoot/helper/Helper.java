/*
 * Static utilities shared by screens: phone number cleanup, list and string conversions, view
 * animations, audio playback, contact widgets, and startup calls for push, analytics and the
 * browser. Playback keeps state in the static mediaPlayer. playRecording and stopPlayingRecording
 * both reach it through getPlayer, so a stop acts on the same player that is playing. The contact
 * widgets take their photos from ContactAccessor.getInstance(), passing the person id stored on
 * each HootUser.
 */
package com.jalvito.hoot.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ocpsoft.pretty.time.PrettyTime;
import com.jalvito.hoot.Hoot;
import com.jalvito.hoot.R;
import com.jalvito.hoot.contacts.ContactAccessor;
import com.jalvito.hoot.logger.Logger;
import com.jalvito.hoot.model.HootUser;
import com.urbanairship.push.AirMail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Helper methods shared throughout the app.
 */
public class Helper {
	
	private final static Object lock = new Object();
	
	public static final String ERROR_MESSAGE = "error_mesage_bundleKey";

	/**
	 * One shared formatter instance for relative times.
	 */
	public static PrettyTime prettyTime = new PrettyTime();
	
	public static  MediaRecorder mediaRecorder;
	
	/**
	 * Lazily created by getPlayer and reused for every playback.
	 */
	public static MediaPlayer mediaPlayer;
	
	 /**
	  * Drops a leading "+", then a leading "1", then formats and strips separators, so only the
	  * dialable characters remain. For example, "+1 212 555 0100" becomes "1 212 555 0100", then "
	  * 212 555 0100", then "2125550100". A null or empty input is returned as is.
	  */
	 public static String cleanNumber(String s) {
		   String ret = s;
		   if(s == null || s.length() < 1)
			   return ret;
		   
		   if(ret.startsWith("+")) ret = ret.substring(1,ret.length());
		   ret = PhoneNumberUtils.stripSeparators(PhoneNumberUtils.formatNumber(ret.startsWith("1")?ret.substring(1,ret.length()):ret));
		   return ret;
		 }
	
	public static CharSequence[] convertToCharSeqArray(List<HootUser> hooters)
	{
		// A null or empty list gives null rather than an empty array.
		if(hooters == null || hooters.size() == 0)
			return null;
		
		CharSequence[] strings = new CharSequence[hooters.size()];		
		for(int i = 0; i < hooters.size();i++)
		{
			// Each entry is the user's toString, in list order.
			strings[i] = hooters.get(i).toString();
		}
		
		return strings;
	}
	
	/**
	 * Null or empty input gives ""; otherwise only the first character is upper-cased, so "hoot"
	 * becomes "Hoot".
	 */
	public static String capitalizeFirstLetter(String original){
	    if(original == null || original.length() == 0)
	        return "";
	    
	    if(original.length() > 0)
	        return Character.toUpperCase(original.charAt(0)) + original.substring(1);
	    return original;
	}

	public static boolean hasValue(String value) {
		if(value == null || value.length() <= 0)
			return false;
		return true;
	}
	
	/**
	 * A RuntimeException is returned as is, and any other exception is wrapped in a new
	 * RuntimeException.
	 */
	public static Exception runtimeException(Exception ex){
		if(ex instanceof RuntimeException) return ex;
		return new RuntimeException(ex);
	}
	
	public static byte[] convertToBytes(File file)
	{
		// The array is sized from file.length() before reading. If opening or reading fails, the
		// error is printed and the array is still returned.
		byte[] b = new byte[(int) file.length()];
		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.read(b);
			fileInputStream.close();
		} catch (FileNotFoundException e) {
			System.out.println("File Not Found.");
			e.printStackTrace();
		}
		catch (IOException e1) {
			System.out.println("Error Reading The File.");
			e1.printStackTrace();
		}
		
		return b;
	}
	
	public static Animation runFadeOutAnimationOn(Context context, View v)
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
		v.startAnimation(anim);
		return anim;
	}
	
	public static Animation runFadeInAnimationOn(Context context, View v)
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
		v.startAnimation(anim);
		return anim;
	}
	
	public static Animation runSlideRightAnimationOn(Context context, View v)
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_right);
		v.startAnimation(anim);
		return anim;
	}
	
	public static Animation runSlideLeftAnimationOn(Context context, View v)
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.slide_left);
		v.startAnimation(anim);
		return anim;
	}
	
	public static Animation runDoubleXyAnimationOn(Context context, View v)
	{
		Animation anim = AnimationUtils.loadAnimation(context, R.anim.double_xy);
		v.startAnimation(anim);
		return anim;
	}
	
	public static Animation inFromLeftAnimation() {
		// Slides the view in from one parent width to the left back to its place, accelerating
		// over 350 ms.
		Animation anim = new TranslateAnimation(
				  Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				  );
		anim.setDuration(350);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
		}
	
	
	public static Animation outToRightAnimation() {
		// Slides the view from its place to one parent width to the right, accelerating over 350
		// ms.
		Animation anim = new TranslateAnimation(
				  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				  );
		anim.setDuration(350);
		anim.setInterpolator(new AccelerateInterpolator());
		return anim;
		}
	
	public static void stopSpinner(Context context,ProgressBar spinner) {
		// The fade-out starts before the view is set to GONE.
		runFadeOutAnimationOn(context, spinner);
		spinner.setVisibility(View.GONE);		
	}
	
	public static void startSpinner(Context context,ProgressBar spinner) {
		// The view is made visible first so the fade-in has something to show.
		spinner.setVisibility(View.VISIBLE);
		runFadeInAnimationOn(context, spinner);
	}

	public static void playRecording(final Context context, String audioPath, final Button playButton, final View.OnClickListener listener) {
		
			try {
				Logger.Info("Playing: " + audioPath);
				MediaPlayer player = Helper.getPlayer();
				// The shared player is reset before setDataSource, because the player only accepts
				// a new source from its idle state.
				player.reset();
				
				if(player.isPlaying())
					player.stop();
				player.setDataSource(audioPath);
				// http sources are prepared asynchronously so network buffering does not block the
				// caller, and start once prepared. Local files are prepared synchronously.
				if(audioPath.startsWith("http"))
				{
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							mp.start();
						}
					});
					Helper.getPlayer().prepareAsync();
				}
				else
				{
					Helper.getPlayer().prepare();
				}
				
				// The button switches to the "Stop" state as soon as playback is set up, whether
				// or not an http source has finished preparing.
				playButton.setText("Stop");
				playButton.setTextColor(context.getResources().getColor(R.color.red_eye));
				playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop_32, 0, 0, 0);
				if(!audioPath.startsWith("http"))
					player.start();
	            
	            // On completion the player is reset and the button returns to "Play", so the next
	            // playRecording starts from a clean player.
	            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(mp.isPlaying())
							mp.stop();
						mp.reset();
						playButton.setEnabled(true);
						playButton.setText("Play");
						playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_32, 0, 0, 0);
					}
				});	
	            
	            // The caller's listener replaces the button's click handler, typically so the next
	            // tap stops playback.
	            playButton.setOnClickListener(listener);
	            
	            
			} catch (Exception e) {
				// Any failure, including a bad path or a failed prepare, is shown to the user as a
				// toast, and the button is not changed further.
				Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
	}
	
	public static void stopPlayingRecording(final Context context, final Button playButton, final View.OnClickListener listener)
	{
		
		try {
			Logger.Info("Stopping playback");
			MediaPlayer player = Helper.getPlayer();
			// Stop and reset happen only while playing; the button is set back to "Play" in every
			// case.
			if(player.isPlaying())
			{
				player.stop();
				player.reset();
			}

			playButton.setText("Play");
			playButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.play_32, 0, 0, 0);
			playButton.setOnClickListener(listener);
            
		} catch (Exception e) {
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
		
	}

	/**
	 * Creates the shared player on first use and returns the same instance afterwards.
	 */
	public static MediaPlayer getPlayer() throws Exception {
		if(mediaPlayer == null)
			mediaPlayer = new MediaPlayer();
		if(mediaPlayer == null)
			throw new Exception("Could not initialize media player");
		
		return mediaPlayer;
	}
	
	/**
	 * Adds a leading "/" when missing and prefixes the external storage root, so "a/b" becomes
	 * "<storage root>/a/b".
	 */
	public static String sanitizePath(String path) {
		if(!path.startsWith("/"))
		{
			path = "/" + path;
		}
		
		return Environment.getExternalStorageDirectory().getAbsolutePath() + path;
	}
	
	public static String recipientsAsString(String[] to)
	{
		if(to == null || to.length < 1)
			return "";
		
		StringBuilder builder = new StringBuilder();
		
		for(String recipient:to)
		{
			// Each recipient is followed by "|", including the last one, so ["a","b"] becomes
			// "a|b|".
			builder.append(recipient + "|");
		}
		
		return builder.toString();
	}

	public static String[] recipientsAsArray(String recipients) {
		if(recipients == null || recipients.length() < 1)
			return new String[0];
		
		// String.split drops trailing empty strings, so "a|b|" comes back as ["a","b"]. Null or
		// empty input gives an empty array.
		return recipients.split("\\|");
	}
	

	public static boolean isHttp(Uri uri)
	{
		// Returns true only for an "http" or "https" scheme, in any case; a null uri or a missing
		// scheme gives false.
		return uri != null && Helper.hasValue(uri.getScheme()) &&
				(uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https"));
	}

	public static ImageButton createMiniAddRecipientButton(Context context) {
		ImageButton miniButton = new ImageButton(context);
		miniButton.setImageResource(R.drawable.add_recipient);
		return miniButton;
		
	}
	
	public static Button createContactButton(Context context,HootUser hooter) {
		Button miniButton = new Button(context);
		miniButton.setText(hooter.getName());
		
		// The contact photo goes on the left and a cancel icon on the right. Size 19 is not 22, so
		// the new-API default icon here is the 35 version.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.cancel_22);
		BitmapDrawable d = new BitmapDrawable(bitmap);
		Drawable userPhoto = ContactAccessor.getInstance().getContactImage(context,hooter.getPersonId(),19);
		miniButton.setCompoundDrawablesWithIntrinsicBounds(userPhoto, null,d, null);
		miniButton.setMaxHeight(85);
		return miniButton;
	}
	
	public static TextView createContactTextView(Context context,HootUser hooter) {
		TextView textView = new TextView(context);
		textView.setText(hooter.getName());
		textView.setPadding(5, 0, 0, 0);
		textView.setTextSize(14);
		
		// A 60-pixel contact photo is placed to the left of the name.
		Drawable userPhoto = ContactAccessor.getInstance().getContactImage(context,hooter.getPersonId(),60);
		textView.setCompoundDrawablesWithIntrinsicBounds(userPhoto, null,null, null);
		textView.setMaxHeight(85);
		
		return textView;
	}

	public static void initPush(final Activity activity) {
		Logger.Warn("Requesting Urban Airship for APID!!!");
		// The flag is set before registering, so it is already true while the APID request is in
		// flight.
		Hoot.requestingApid = true;
		AirMail am = AirMail.getInstance();
        am.register(activity);
	}

	public static void startFlurry(Context context) {
		String id = context.getString(R.string.flurryId);
		// Location reporting is turned off before the session starts, using the id from the
		// flurryId string resource.
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(context, id);
	}

	public static void startBrowserIntent(Context ctx,String url) {
		Logger.Info("Starting browser intent: " + url);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the browser.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(i);

	}

	public static File getDirectoryOfRecordings() {
		File baseDir = new File(Helper.sanitizePath("/Android/data/com.jalvito.hoot/files"));
		if(!baseDir.exists())
		{
			// If the directory cannot be created, the failure is only logged and the File is still
			// returned.
			boolean created = baseDir.mkdirs();
			
			if(!created)
				Logger.Error("Could not create directory! " + baseDir.getAbsolutePath());
		}
		return baseDir;
	}

	public static void stopShowing(ProgressDialog dialog) {
		// The dialog is cancelled only when it is non-null and showing, so calling this twice, or
		// with null, does nothing.
		if(dialog != null && dialog.isShowing())
		{
			dialog.cancel();
		}
	}
}
