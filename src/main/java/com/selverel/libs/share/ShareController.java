/*
 * Turns images supplied by a ShareHandler into files and passes them to a share chooser, an e-mail
 * composer, a Facebook upload or a gallery save. Each public action pushes its target on a stack
 * so prepareFiles, the handler and the asynchronous onFileSaved callback can tell which action is
 * running. Temp JPEGs and the saved gallery file are cached and reused until they disappear from
 * disk or reset clears them.
 */
package com.selverel.libs.share;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.selverel.libs.ShareHelper;
import com.selverel.libs.facebook.FacebookManager;
import com.selverel.libs.facebook.R;
import com.selverel.libs.files.FileCallbacks;
import com.selverel.libs.bitmap.BitmapLoader;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;
import com.selverel.utils.MessageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.commons.io.IOUtils;

public class ShareController implements FileCallbacks.FileListener {
  public enum ShareTarget { facebook, email, share, save }
  final String logTag = ShareController.class.getSimpleName();

  public interface ShareHandler {
    List<Bitmap> loadImages(ShareController newSc);
    boolean shareFiles(ShareController sharer, List<File> savedFiles);
  }
  ShareHandler handler;
  Activity activity;
  /**
   * The top entry is the action in progress; most actions pop it before returning, but a gallery
   * save stays pushed until onFileSaved pops it.
   */
  Stack<ShareTarget> targetStack;
  ArrayList<File> savedFiles;

  CharSequence[] shareText;
  Intent chooserIntent;

  String emailTo;
  String emailSubject;

  File savedFile;
  String title;
  // counter appended to file names so files written in the same millisecond differ
  int fileCounter = 0;

  public ShareController(String title_, Activity activity_, ShareHandler handler_) {
    targetStack = new Stack<ShareTarget>();
    activity = activity_;
    title = title_;
    handler = handler_;
    savedFiles = new ArrayList<File>();
  }

  ///////////////////////
  // UTILITIES

  private boolean requireEmail(){
    if ( !DisplayUtils.canSendEmail() ) {
      MessageUtils.showDialog(activity, R.string.dialogok_noemail_title, R.string.dialogok_noemail_message);
      return false;
    }
    return true;
  }

  private boolean requireInternet(){
    if ( !DisplayUtils.isNetworkAvailable() ) {
      MessageUtils.showDialog(activity, R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message);
      return false;
    }
    return true;
  }


  ////////////////////
  // Implementation

  File writeTempJpeg(Bitmap bmap) {
    boolean result = false;
    FileOutputStream os = null;
    File dir = FileUtils.getTempDir();
    // Name joins the uptime in milliseconds and the counter, for example uptime 5000 and counter 0
    // give share5000_0.jpg.
    File file = new File(dir, "share" + SystemClock.elapsedRealtime() + "_" + (fileCounter++) + ".jpg");

    try {
      os = new FileOutputStream(file);
      result = bmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
    } catch (FileNotFoundException e) {
      //shouldn't happen
    }
    IOUtils.closeQuietly(os);

    // On a failed compress or open, the partial file is deleted and null is returned, which
    // prepareFiles treats as a failure for the whole batch.
    if (!result) {
      file.delete();
      file = null;
      MessageUtils.showToast("Error sharing");
    }
    return file;
  }

  // Returns true when the files are not ready yet (or could not be made)
  boolean prepareFiles(){
    // Cached files are checked against the disk first, so a temp file removed externally forces
    // every image to be regenerated rather than sending a stale list.
    if( savedFile != null && !savedFile.exists() )
      savedFile = null;

    if( savedFiles.size() > 0 )
      for(File f : savedFiles)
        if( !f.exists() ) {
          savedFiles.clear();
          break;
        }


    // Reuse the cache when it already fits the current target: the single saved file for a save,
    // the temp JPEG list for a share or e-mail.
    if(savedFile != null && currentTarget() == ShareTarget.save)
      return false;
    if( savedFiles.size() > 0 && currentTarget() == ShareTarget.share )
      return false;
    if( savedFiles.size() > 0 && currentTarget() == ShareTarget.email )
      return false;

    List<Bitmap> bmaps = handler.loadImages(this);
    if( bmaps == null ) {
      Log.e(logTag, "Failed to save multiple images for e-mail");
      return true;
    }

    if( currentTarget() != ShareTarget.save ) {
      for(Bitmap bmap : bmaps) {
        File f = writeTempJpeg(bmap);
        if (f == null) {
          Log.e(logTag, "Failed to save multiple images for e-mail");
          savedFiles.clear();
          return true;
        }
        savedFiles.add(f);
      }
      return false;
    } else {
      // Only the first bitmap is saved, and asynchronously; returning true means nothing is ready
      // yet and onFileSaved finishes the work.
      BitmapLoader.saveBitmap(activity, bmaps.get(0), title, this);
      return true;
    }
  }

  public ShareTarget currentTarget() {
    return targetStack.size() == 0 ? null : targetStack.peek();
  }

  public void setChooserIntent(Intent intent_){
    chooserIntent = intent_;
  }

  public  void attachToIntent(Intent shareIntent) {
    // Expects at least one saved file; two or more go as a URI list, while one file sets a MIME
    // type from its extension when none is set, e.g. png gives image/png.
    if( savedFiles.size() > 1 ) {
      ArrayList<Uri> uris = new ArrayList<Uri>(savedFiles.size());
      for(File f : savedFiles)
        uris.add(Uri.fromFile(f));
      shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    } else {
      File f = savedFiles.get(0);
      if( shareIntent.getType() == null ) {
        String ext = FileUtils.getExtension(f.toString());
        if( ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") )
          shareIntent.setType("image/jpeg");
        else
          shareIntent.setType("image/" + ext);
      }
      shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
    }
  }

  private void doShare() {
    targetStack.push(ShareTarget.share);
    if( !prepareFiles() ) {
      // A true return from the handler means it wants the default behaviour, so only the first
      // file is shared with the stored chooser intent and text.
      if( handler.shareFiles(this, savedFiles) )
        ShareHelper.shareFileWithExtras(activity, savedFiles.get(0), chooserIntent, shareText);

      // The chooser intent is used for one share only and must be set again before the next.
      chooserIntent = null;
      targetStack.pop();
    } else {
      targetStack.pop();
    }
  }

  public void saveImage() {
    targetStack.push(ShareTarget.save);
    // A false result means a saved file already exists, so the save target is popped and the user
    // is told instead of saving twice.
    if( !prepareFiles() ) {
      targetStack.pop();
      MessageUtils.showToast(R.string.toast_already_saved);
    }
  }

  public void postToFacebook(String caption) {
    if( requireInternet() ) {
      targetStack.push(ShareTarget.facebook);
      // Facebook skips prepareFiles and uploads only the first loaded bitmap directly.
      List<Bitmap> bmaps = handler.loadImages(this);
      if( bmaps != null )
        FacebookManager.uploadPicture(activity, bmaps.get(0));
      targetStack.pop();
    }
  }

  public void sendEmail(String emailTo_, String emailSubject_) {
    if( !requireInternet() || !requireEmail() )
      return;

    targetStack.push(ShareTarget.email);
    emailTo = emailTo_;
    emailSubject = emailSubject_;
    if( !prepareFiles() ) {
      ShareHelper.shareFilesWithText(activity, savedFiles, emailSubject_, "", emailTo_);
      // Recipient and subject live only for this call and are cleared on both paths.
      emailTo = null;
      emailSubject = null;
      targetStack.pop();
    } else {
      emailTo = null;
      emailSubject = null;
      targetStack.pop();
    }
  }

  public void shareWithText(CharSequence... text){
    shareText = text;
    doShare();
    shareText = null;
  }

  public void reset() {
    savedFile = null;
    savedFiles.clear();
  }

  @Override
  public void onFileSaved(File saved) {
    // A save result is kept as the gallery file, while a share result replaces the temp list with
    // the single saved file.
    if( currentTarget() == ShareTarget.save ) {
      savedFile = saved;
    } else if( currentTarget() == ShareTarget.share ) {
      savedFiles.clear();
      savedFiles.add(saved);
    }

    if( currentTarget() == null || currentTarget() == ShareTarget.save )
      targetStack.pop();

    // If a share was still pending under the save, it is resumed now that a file exists.
    if( currentTarget() == ShareTarget.share )
      doShare();
  }
}
