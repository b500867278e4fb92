package com.selverel.libs.signin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import com.selverel.libs.ShareHelper;
import com.selverel.libs.facebook.FacebookManager;
import com.selverel.libs.facebook.R;
import com.selverel.libs.files.FileCallbacks;
import com.selverel.libs.io.FileCache;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.MessageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;

/**
 * Renders images through an ImageProvider, writes them to files and hands them to a share target.
 * One share runs at a time: target, texts and the email fields are instance state read back when
 * the file is ready.
 */
public class ImageSharer  implements FileCallbacks.FileListener
{ 
	final String TAG = ImageSharer.class.getSimpleName();
	
	/**
	 * Temp share images live here and are trimmed once older than a day.
	 */
	FileCache tempFiles = new FileCache("ImageSharer");

    Activity activity;
    ImageProvider provider;
    String title;

    public static enum ShareTarget {
    	instagram,
    	pinterest,
    	twitter,
    	facebook,
    	facebook_alt, 
    	email,
    	share,
    	save,
    	line,
    	wechat,
    	weibo,
    	kakaotalk,
    	kakaostory,
    	whatsapp,
    	message
    }

    /**
     * Target of the share in progress; onFileReady uses it to decide where the file is kept and
     * which share to resume.
     */
    ShareTarget target;
    
	// used for e-mail
	String emailSubject;
	String emailBody;
	ArrayList<File> emailAttachments;
    
    /**
     * True only if the device supports multiple images; see setUseMultiple.
     */
    boolean useMultiple = false;
	
	// extra intent and texts for the share
	Intent i;
	CharSequence[] texts;
	
	private String folderName;
    
    public ImageSharer(String pTitle, Activity pActivity, ImageProvider pProvider)
    {
    	activity= pActivity;
    	title = pTitle;
        provider = pProvider;
        folderName = "ExampleCo";
        
        this.emailAttachments = new ArrayList<File>();
        this.setUseMultiple(false);
    }
    
    private boolean hasEmailAccount() {
    	if (!DisplayUtils.hasEmailAccount()) {
            // show the message
    		MessageUtils.showDialog(activity, R.string.dialogok_noemail_title, R.string.dialogok_noemail_message);
    		return false;
    	}
    	return true;
    }
    
    /**
     * Shows a dialog and returns false when offline. Every network share checks this first, except
     * share() and save().
     */
    public boolean hasInternet() {
    	if (!DisplayUtils.hasInternetConnection()) {
            // show the message
			MessageUtils.showDialog(activity, R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message);
			return false;
    	}
    	return true;
    }
    
    // counter appended to file names so files written in the same millisecond differ
    int fileCounter = 0;

    // called when we need to write the image
    File saveBitmapToFile(Bitmap b) {
    	// Named from elapsedRealtime in milliseconds plus a counter, e.g. share123456789_0.jpg.
    	String shareFile = "share" + SystemClock.elapsedRealtime() + "_" + (fileCounter++) + ".jpg";

    	// use tempFiles
    	File sharedFile = tempFiles.getFile(shareFile);
    	
    	// save the file synchronously
    	FileOutputStream out = null;
    	boolean success = false;
    	try {
    		out = new FileOutputStream(sharedFile);
    		// JPEG at quality 95; compress returns false when the write fails.
    		success = b.compress(Bitmap.CompressFormat.JPEG, 95, out);
    	} catch (FileNotFoundException e) {
    		success = false;
    	}

    	IOUtils.closeQuietly(out);
    	
    	// On any failure the partial file is removed and null returned; callers treat null as an
    	// error already shown by the toast.
    	if (!success) {
    		sharedFile.delete();
    		sharedFile = null;
    		// show the share failed
    		MessageUtils.showToast("Error sharing");
    	}
    	
    	// returns the shared file
    	return sharedFile;
    }
    
    // this will handle preparing the file
    // if it returns true then it will expect to onFileReady when the file is ready later
    // if it returns false the file is ready now
    // saved target with savedFile set means it has been saved and saving can be skipped
    boolean prepareShare() {
    	// forget files that no longer exist
    	if (savedFile != null && !savedFile.exists()) {
    		savedFile = null;
    	}
    	
    	// Cached files can disappear through the trim in onFileReady or from outside; a stale path
    	// forces a fresh render.
    	if (sharedFile != null && !sharedFile.exists()) {
    		sharedFile = null;
    	}
    	
    	// One missing attachment discards the whole list so it is rebuilt as a set.
    	if (emailAttachments.size() > 0) {
    		for (File f : emailAttachments) {
    			if (!f.exists()) {
    				this.emailAttachments.clear();
    				break;
    			}
    		}
    	}

    	// Result: false means the cached file for this target is ready and the caller shares now;
    	// true means the work was done or failed here and the caller must not share.
    	boolean shouldHaveFile = false;
    	// Already saved: save() then shows the already-saved toast instead of writing again.
    	if (savedFile != null && target == ShareTarget.save) {
    		shouldHaveFile = false;
		}
		else if (sharedFile != null && 
				(target == ShareTarget.instagram || target == ShareTarget.pinterest ||
				target == ShareTarget.twitter || target == ShareTarget.facebook_alt ||
				target == ShareTarget.share || target == ShareTarget.wechat || 
				target == ShareTarget.weibo || target == ShareTarget.kakaotalk ||
				target == ShareTarget.kakaostory || target == ShareTarget.whatsapp ||
				target == ShareTarget.message || target == ShareTarget.line)) {
			shouldHaveFile = false;
		}
    	else if (emailAttachments.size() > 0 && target == ShareTarget.email) {
    		// Attachments from an earlier render are reused as they are.
    		shouldHaveFile = false;
		}
		else {
			
			// e-mail is special
			if (target == ShareTarget.email) {
				
				ArrayList<Bitmap> bitmaps = null;
				// With useMultiple each returned image becomes one attachment.
				if (this.useMultiple) {
					bitmaps = this.provider.renderBitmaps(this);	
				}
				else {
					Bitmap defaultBitmap = this.provider.renderBitmap(this);
					if (defaultBitmap != null) {
						bitmaps = new ArrayList<Bitmap>();
						bitmaps.add(defaultBitmap);
					}
				}

				// A null list stops the share; returning true keeps the caller from sharing.
				if (bitmaps == null) {

		    		// error while providing bitmap
		    		Log.e(TAG, "Failed to save multiple images for e-mail");
					return true; // don't share, but do not continue processing 
				}
				
				for (Bitmap b : bitmaps) {
					
					// save the bitmap
		    		File file = saveBitmapToFile(b);

		    		if (file == null) { 
			    		// error while saving to file
			    		Log.e(TAG, "Failed to save multiple images for e-mail");
						// A partly written set is discarded so the next attempt starts from an
						// empty list.
						emailAttachments.clear();
						return true; // don't share but do not continue processing
		    		}
		    		else {
		    			// put this file path in
		    			this.emailAttachments.add(file);
		    		}
					
				}
				
				// share e-mail with attachments
				shareEmail(this.emailSubject, this.emailBody);
			}
			else {
				// not e-mail
				
				// get the default bitmap
				Bitmap defaultBitmap = this.provider.renderBitmap(this);
				if (defaultBitmap == null) { 
		    		// error while providing bitmap
		    		Log.e(TAG, "Failed to save image");
					return true; // don't share, but do not continue processing 
				}
				
				// target is save - save the bitmap to the library
				if (target == ShareTarget.save) {
		    		// Passes this as the listener; savedFile is set only when onFileReady is
		    		// called.
		    		BitmapLoader.saveToGallery(activity, defaultBitmap, this.title, this, folderName);
		    	}
				else {
					
					// save the bitmap
		    		File file = saveBitmapToFile(defaultBitmap);
		    		// The share happens inside this call through onFileReady; prepareShare still
		    		// returns true, so the outer caller does not share a second time.
		    		if (file != null) {
		    			// on file ready 
		    			onFileReady(file);
		    		}					
				}
			}
		
			// should continue processing
			shouldHaveFile = true;
		}
		
		return shouldHaveFile;
    }
    
    public ShareTarget getTarget() {
    	return target;
    }
    
    public void setIntent(Intent i) {
    	this.i = i;
    }
    
    private void shareDefault() {
    	target = ShareTarget.share;
    	if (!prepareShare()) {
    		ShareHelper.shareFileWithExtras(activity, sharedFile, i, texts);
        	// The extra intent applies to one share only.
        	this.i = null;
    	}
    }
    
    private void shareViaFacebookAlt() {    	
    	target = ShareTarget.facebook_alt;
    	if (!prepareShare()) {
    		ShareHelper.shareViaFacebook(activity, sharedFile, texts); 
    	}
    }
    
    private void shareViaTwitter() {    	
    	target = ShareTarget.twitter;
    	if (!prepareShare()) {
    		ShareHelper.shareViaTwitter(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaInstagram() {    	
    	target = ShareTarget.instagram;
    	if (!prepareShare()) {
    		ShareHelper.shareViaInstagram(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaWeChat() {    	
    	target = ShareTarget.wechat;
    	if (!prepareShare()) {
    		ShareHelper.shareViaTencent(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaWeibo() {    	
    	target = ShareTarget.weibo;
    	if (!prepareShare()) {
    		ShareHelper.shareViaWeibo(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaKakaoTalk() {    	
    	target = ShareTarget.kakaotalk;
    	if (!prepareShare()) {
    		ShareHelper.shareViaKakaoTalk(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaKakaoStory() {    	
    	target = ShareTarget.kakaostory;
    	if (!prepareShare()) {
    		ShareHelper.shareViaKakaoStory(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaPinterest() {    	
    	target = ShareTarget.pinterest;
    	if (!prepareShare()) {
    		ShareHelper.shareViaPinterest(activity, sharedFile, texts);
    	}
    }

    private void shareViaLine() {    	
    	target = ShareTarget.line;
    	if (!prepareShare()) {
    		ShareHelper.shareViaLine(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaWhatsApp() {    	
    	target = ShareTarget.whatsapp;
    	if (!prepareShare()) {
    		ShareHelper.shareViaWhatsApp(activity, sharedFile, texts);
    	}
    }
    
    private void shareViaMessage() {
    	target = ShareTarget.message;
    	if (!prepareShare()) {
    		ShareHelper.shareViaMms(activity, sharedFile, texts);    		    		
    	}
    }
    
    public void save() {
    	// prepareShare returns false for save only when savedFile already exists, so the toast
    	// means nothing new was written.
    	target = ShareTarget.save;

    	// If it fails, has to be already saved, pop toast
    	if (!prepareShare()) {
    		MessageUtils.showToastResource(R.string.toast_already_saved);
    	}
    } 

	public void shareFacebook () {
		// Uploads directly; no temp file, no cache and no prepareShare.
		if (hasInternet()) {
        	// target is facebook
        	target = ShareTarget.facebook;
            Bitmap bitmap = this.provider.renderBitmap(this);
	    	FacebookManager.uploadPicture(activity, bitmap);
		}
	}

    public void shareEmail(String emailSubject, String emailBody) {
    	if (hasInternet() && hasEmailAccount()) {
    		// set the target to be e-mail
	    	target = ShareTarget.email;
	    	
	    	// get the e-mail subject and body
	    	this.emailSubject = emailSubject;
	    	this.emailBody = emailBody;
	    	
	    	// could be multiple files so need list and intent
	    	if (!prepareShare()) {
	    		// Subject and body are cleared once the share has gone out.
	    		ShareHelper.shareFilesWithText(activity, emailAttachments, this.emailSubject, this.emailBody);
	        	this.emailSubject = null;
	        	this.emailBody = null;	    		
	    	}	    	
    	}
	}
	
    public void share(CharSequence...texts) {
    	// texts is held only for this call, so the whole share, including the nested onFileReady,
    	// must finish before it returns.
    	this.texts = texts;
    	shareDefault();
    	this.texts = null;
    }
    
    public void shareTwitter(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaTwitter();
	    	this.texts = null;	    		
    	}
    }
    
    public void shareInstagram(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaInstagram();
	    	this.texts = null;
    	}
    }
    
    public void sharePinterest(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaPinterest();
	    	this.texts = null;
    	}
    }
    
    public void shareFacebookAlt(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
    		shareViaFacebookAlt();
	    	this.texts = null;
    	}
    }  
    
    public void shareLine(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaLine();
	    	this.texts = null;    	
    	}
    }
    
    public void shareWeChat(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
    		shareViaWeChat();
	    	this.texts = null;    	    		
    	}
    }
    
    public void shareWeibo(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaWeibo();
	    	this.texts = null;    	    		
    	}
    }
    
    public void shareKakaoTalk(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaKakaoTalk();
	    	this.texts = null;
    	}
    }
    
    public void shareKakaoStory(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaKakaoStory();
	    	this.texts = null;
    	}
    }
    
    public void shareWhatsApp(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaWhatsApp();
	    	this.texts = null;
    	}
    }
    
    public void shareMessage(CharSequence...texts) {
    	if (hasInternet()) {
	    	this.texts = texts;
	    	shareViaMessage();
	    	this.texts = null;
    	}
    }
				
	/**
	 * renderBitmap may return null to abort a share; renderBitmaps is called only when useMultiple
	 * is true and may also return null.
	 */
	public static interface ImageProvider
	{
	    public Bitmap renderBitmap(ImageSharer isv);
	    public ArrayList<Bitmap> renderBitmaps(ImageSharer isv);
	}
	
	
	public void setUseMultiple(boolean useMultiple) {
        // A request for multiple images becomes false when the device does not support them.
        this.useMultiple = useMultiple ? DisplayUtils.supportsMultipleImages() : useMultiple;		
	}
	
	// resets the image sharer so it continues to share properly
	public void reset() {
		// Forces the next share or save to render and write fresh files.
		this.savedFile = null;
		this.sharedFile = null;
		this.emailAttachments.clear();
	}
	
	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}
	

	/**
	 * savedFile is the gallery copy, kept so save() does not write twice; sharedFile is the temp
	 * file reused across share targets.
	 */
	File savedFile; // to save (once)
	File sharedFile; // for actual sharing
	
	
	// We get an FileListener callback when we are finished
	@Override
	public void onFileReady(File f) {
		// determine where to keep the file 
		if (target == ShareTarget.save) {
			savedFile = f;
		}
		else if (target == ShareTarget.instagram || target == ShareTarget.pinterest ||
				target == ShareTarget.twitter || target == ShareTarget.facebook_alt ||
				target == ShareTarget.share || target == ShareTarget.wechat || 
				target == ShareTarget.weibo || target == ShareTarget.kakaotalk ||
				target == ShareTarget.kakaostory || target == ShareTarget.whatsapp ||
				target == ShareTarget.message || target == ShareTarget.line) {
			sharedFile = f;
		}

		// A null target means no share is in progress, so the file was stored nowhere.
		if (target == null) {
			return;
		}
	
		// nothing more to do once the file has been saved
		if (target == ShareTarget.save) {
			// A save ends here, so it never reaches the trim below.
			return;
		}

		// restart the share now that the file is ready
		if (target == ShareTarget.instagram) {
			// Re-entering the share method now finds sharedFile set, so prepareShare returns false
			// and the share goes out.
			shareViaInstagram();
		}
		
		if (target == ShareTarget.pinterest) {
			shareViaPinterest();
		}
		
		if (target == ShareTarget.twitter) {
			shareViaTwitter();
		}	
		
		if (target == ShareTarget.facebook_alt) {
			shareViaFacebookAlt();
		}

		if (target == ShareTarget.share) {
			shareDefault();
		}
		
		if (target == ShareTarget.line) {
			shareViaLine();
		}
		
		if (target == ShareTarget.wechat) {
			shareViaWeChat();
		}
		
		if (target == ShareTarget.weibo) {
			shareViaWeibo();
		}
		
		if (target == ShareTarget.kakaotalk) {
			shareViaKakaoTalk();
		}
		
		if (target == ShareTarget.kakaostory) {
			shareViaKakaoStory();
		}

		if (target == ShareTarget.whatsapp) {
			shareViaWhatsApp();
		}		

		if (target == ShareTarget.message) {
			shareViaMessage();
		}
		
	
		// purge any add'l old files
		tempFiles.trimOlderThan(86400000L); // 1 day old

	}
    
 
}
