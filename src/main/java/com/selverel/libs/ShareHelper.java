/*
 * Builds Android share intents for files, bitmaps and HTML text and starts them from the caller's
 * Activity, either through the system chooser or aimed at one installed app. The bitmap variants
 * first compress to a JPEG temp file and remember it in the static shareFile, so deleteShareFile
 * can later mark it for removal. File-based methods derive an image MIME type from the file
 * extension and attach the file as an EXTRA_STREAM file URI. shareToApp and hasShareTarget query
 * the PackageManager for ACTION_SEND handlers and match a prefix of the activity class name, and
 * the is...Available and shareVia... wrappers only supply fixed prefixes.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.selverel.utils.AppContext;
import com.selverel.utils.DisplayUtils;
import com.selverel.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class ShareHelper
{
    private static final String LOG_TAG = null;
    /**
     * Last temp file written by a bitmap share. This is shared static state: each bitmap call
     * overwrites it and deleteShareFile clears it.
     */
    static File shareFile = null;

    public static void deleteShareFile()
    {
        if ( shareFile != null )
        {
            // deleteOnExit defers removal until the VM terminates, so the file is not deleted at
            // this point.
            shareFile.deleteOnExit();
        }
        // Cleared in both branches, so a second call does nothing.
        shareFile = null;
    }

    @Deprecated
    public static void shareBitmap ( Activity a, Bitmap bm )
    {
        Context context = AppContext.getContext();

        FileOutputStream out = null;
        try
        {
            // Creates a new, uniquely named share*.jpg file in the app-specific external files
            // directory. If that directory is null, createTempFile falls back to the system temp
            // directory.
            shareFile = File.createTempFile( "share", ".jpg", context.getExternalFilesDir( null ) );
            out = new FileOutputStream( shareFile );
            // Writes the bitmap as JPEG at quality 80 on a 0–100 scale.
            bm.compress( Bitmap.CompressFormat.JPEG, 80, out );
            // The explicit close lets a flush failure surface as an IOException; closeQuietly in
            // finally covers the early-exit paths.
            out.close();
        }
        catch ( IOException ioe )
        {
            // On an I/O failure nothing is shared and the caller gets no signal.
            Log.d( LOG_TAG, ioe.getMessage() );
            return;
        }
        catch ( OutOfMemoryError oome )
        {
            // An OutOfMemoryError during temp file creation or compression is caught so the user
            // sees a toast instead of a crash.
            Toast.makeText( a, "Not enough memory", Toast.LENGTH_SHORT ).show();
            return;
        }
        finally
        {
            IOUtils.closeQuietly( out );
        }

        final Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "image/jpeg" );
        final Uri contentUri = Uri.fromFile( shareFile );
        shareIntent.putExtra( Intent.EXTRA_STREAM, contentUri );

        final String m = DisplayUtils.getDeviceModel().toLowerCase();

        Log.d( LOG_TAG, "device model = [" + m + "]" );

        // pop up intent chooser
        final Intent chooser = Intent.createChooser( shareIntent, "Share" );
        a.startActivity( chooser );
    }

    public static void shareFile ( Activity a, File f )
    {
        // Passes no preset intent, so a fresh ACTION_SEND is built and the chooser is shown.
        shareFileWithIntent( a, f, (Intent) null );
    }

    public static void shareFileWithIntent ( Activity a, File f, Intent i )
    {
        // A caller-supplied intent is reused and mutated in place, and its type is always
        // overwritten below.
        final Intent shareIntent = ( i != null ) ? i : new Intent( Intent.ACTION_SEND );
        final String fileExt = FileUtils.getExtension( f.toString() );
        // jpg and jpeg, in any case, both map to image/jpeg; any other extension is appended as
        // is, e.g. an extension "png" gives image/png.
        if ( fileExt.equalsIgnoreCase( "jpg" ) || fileExt.equalsIgnoreCase( "jpeg" ) )
        {
            shareIntent.setType( "image/jpeg" );
        }
        else
        {
            shareIntent.setType( "image/" + fileExt );
        }
        final Uri contentUri = Uri.fromFile( f );
        shareIntent.putExtra( Intent.EXTRA_STREAM, contentUri );
        // pop up intent chooser unless a target package is set
        final Intent chooser = ( shareIntent.getPackage() != null ) ? shareIntent : Intent.createChooser( shareIntent, "Share" );
        a.startActivity( chooser );

    }

    /**
     * Applies the same extension-to-MIME mapping as the share methods to the caller's intent,
     * without attaching the file or starting anything.
     */
    public static void setMimeType ( Intent i, File f )
    {
        final String fileExt = FileUtils.getExtension( f.toString() );
        if ( fileExt.equalsIgnoreCase( "jpg" ) || fileExt.equalsIgnoreCase( "jpeg" ) )
        {
            i.setType( "image/jpeg" );
        }
        else
        {
            i.setType( "image/" + fileExt );
        }
    }

    public static void shareFileWithExtras ( Activity a, File f, Intent intent, final CharSequence... extras )
    {
        final Intent shareIntent = ( intent != null ) ? intent : new Intent( Intent.ACTION_SEND );
        // Unlike shareFileWithIntent, this keeps a type already set on the supplied intent; only
        // an untyped intent gets the extension-derived image type.
        if ( shareIntent.getType() == null )
        {
            final String fileExt = FileUtils.getExtension( f.toString() );
            if ( fileExt.equalsIgnoreCase( "jpg" ) || fileExt.equalsIgnoreCase( "jpeg" ) )
            {
                shareIntent.setType( "image/jpeg" );
            }
            else
            {
                shareIntent.setType( "image/" + fileExt );
            }
        }
        final Uri contentUri = Uri.fromFile( f );
        shareIntent.putExtra( Intent.EXTRA_STREAM, contentUri );

        // extras come as key/value pairs
        for ( int i = 0; extras != null && i < extras.length; i += 2 )
        {
            // Even indexes are keys cast to String and odd indexes are their values, e.g.
            // ("k1","v1","k2","v2") adds two extras. An odd-length array throws on its last key,
            // and a non-String key throws ClassCastException.
            shareIntent.putExtra( (String) extras[i], extras[i + 1] );
        }

        // pop up intent chooser unless a target package is set
        final Intent chooser = ( shareIntent.getPackage() != null ) ? shareIntent : Intent.createChooser( shareIntent, "Share" );
        a.startActivity( chooser );
    }

    @Deprecated
    public static void shareBitmapWithText ( Activity a, Bitmap bm, String subject, String body )
    {
        // attach some text along with a bitmap

        FileOutputStream out = null;
        try
        {
            // Uses the activity's own external files directory, where shareBitmap uses the
            // application context from AppContext.
            shareFile = File.createTempFile( "share", ".jpg", a.getExternalFilesDir( null ) );
            out = new FileOutputStream( shareFile );
            bm.compress( Bitmap.CompressFormat.JPEG, 80, out );
            out.close();
        }
        catch ( IOException ioe )
        {
            Log.d( LOG_TAG, ioe.getMessage() );
            return;
        }
        catch ( OutOfMemoryError oome )
        {
            Toast.makeText( a, "Not enough memory", Toast.LENGTH_SHORT ).show();
            return;
        }
        finally
        {
            IOUtils.closeQuietly( out );
        }
        // Reached only after a successful write, because every catch returns.
        shareFileWithText( a, shareFile, subject, body );
    }

    public static void shareFileWithText ( Activity a, File shareFile, String subject, String body )
    {
        // Wraps the single file in a list. The emailTo varargs is left empty, so no EXTRA_EMAIL is
        // added.
        ArrayList <File> v = new ArrayList <File>();
        v.add( shareFile );
        shareFilesWithText( a, v, subject, body );
    }

    public static void shareFilesWithText ( Activity a, ArrayList <File> shareFiles, String subject, String body, String... emailTo )
    {
        // Uses ACTION_SEND_MULTIPLE with EXTRA_STREAM as a URI list, even for one file, typed
        // text/html and started directly with no chooser.
        final Intent shareIntent = new Intent( Intent.ACTION_SEND_MULTIPLE );

        shareIntent.setType( "text/html" );
        shareIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
        // Recipients are added only when emailTo is non-empty; a null array passed explicitly
        // would throw here.
        if ( emailTo.length > 0 ) shareIntent.putExtra( Intent.EXTRA_EMAIL, emailTo );
        // The body is parsed as HTML into styled text, so markup like <b> becomes formatting
        // instead of literal tags.
        shareIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( body ) );
        ArrayList <Uri> contentUris = new ArrayList <Uri>( shareFiles.size() );
        for ( File f : shareFiles )
        {
            contentUris.add( Uri.fromFile( f ) );
        }
        shareIntent.putParcelableArrayListExtra( Intent.EXTRA_STREAM, contentUris );

        a.startActivity( shareIntent );
    }

    public static void shareText ( Activity a, String subject, String body )
    {

        // Sends a single subject and an HTML-parsed body, with no attachment and no chooser.
        final Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.setType( "text/html" );
        shareIntent.putExtra( Intent.EXTRA_SUBJECT, subject );
        shareIntent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( body ) );
        a.startActivity( shareIntent );
    }

    /**
     * Returns true as soon as any ACTION_SEND handler's activity class name starts with appName.
     * The probe intent is typed image/jpeg with a text extra, so only handlers that accept that
     * type count.
     */
    public static boolean hasShareTarget ( String appName )
    {
        boolean b = false;

        final Intent shareIntent = new Intent( Intent.ACTION_SEND );
        shareIntent.putExtra( Intent.EXTRA_TEXT, "abc" );
        shareIntent.setType( "image/jpeg" );
        // MATCH_DEFAULT_ONLY keeps only activities in the DEFAULT category, which implicit
        // startActivity resolution requires.
        final List <ResolveInfo> list = AppContext.getContext().getPackageManager().queryIntentActivities( shareIntent, PackageManager.MATCH_DEFAULT_ONLY );
        for ( ResolveInfo ri : list )
        {
            // The match is on the activity class name, not the package name, so the prefix has to
            // cover the class name as written.
            if ( ri.activityInfo.name.startsWith( appName ) )
            {
                b = true;
                break;
            }
        }

        return b;
    }

    public static void shareViaSms ( Activity a, File f, final CharSequence... extras )
    {
        final Intent intent = new Intent( Intent.ACTION_SEND );
        // Uses the mms-sms type, and only the first extra becomes sms_body; any further extras are
        // ignored.
        intent.setType( "vnd.android-dir/mms-sms" );
        if ( extras != null && extras.length > 0 ) intent.putExtra( "sms_body", extras[0] );
        final Uri contentUri = Uri.fromFile( f );
        intent.putExtra( Intent.EXTRA_STREAM, contentUri );
        a.startActivity( intent );
    }

    /**
     * This check and the ones below each call hasShareTarget with a fixed class-name prefix.
     */
    public static boolean isTwitterAvailable ()
    {
        return hasShareTarget( "com.twitter" );
    }

    public static boolean isFacebookAvailable ()
    {
        return hasShareTarget( "com.facebook" );
    }

    public static boolean isInstagramAvailable ()
    {
        return hasShareTarget( "com.instagram" );
    }

    public static boolean isPinterestAvailable ()
    {
        return hasShareTarget( "com.pinterest" );
    }

    public static boolean isLineAvailable ()
    {
        return hasShareTarget( "jp.naver.line" );
    }

    public static boolean isTencentAvailable ()
    {
        return hasShareTarget( "com.tencent" );
    }

    public static boolean isWeiboAvailable ()
    {
        return hasShareTarget( "com.sina.weibo" );
    }

    public static boolean isKakaoTalkAvailable ()
    {
        return hasShareTarget( "com.kakao.talk" );
    }

    public static boolean isKakaoStoryAvailable ()
    {
        return hasShareTarget( "com.kakao.story" );
    }

    public static boolean isWhatsAppAvailable ()
    {
        return hasShareTarget( "com.whatsapp" );
    }

    public static boolean isMmsAvailable ()
    {
        return hasShareTarget( "com.android.mms" );
    }

    /**
     * Builds an ACTION_SEND intent from optional extras and an optional file, then starts it
     * directly, either aimed at the matching activity or as is when appId is empty. Returns true
     * only if startActivity was called.
     */
    public static boolean shareToApp ( Activity a, String appId, File f, final CharSequence... extras )
    {
        boolean b = false;

        final Intent intent = new Intent( Intent.ACTION_SEND );

        if ( extras != null && extras.length > 0 )
        {

            // A single extra becomes the text body; two or more are read as key/value pairs.
            if ( extras.length == 1 )
            {
                intent.putExtra( "android.intent.extra.TEXT", extras[0] );
            }
            else
            {
                // An odd count above one is rejected before any pair is added, e.g. three extras
                // throw while two add one pair.
                if ( extras.length % 2 != 0 )
                {
                    throw new RuntimeException( "CharSequence array size must be multiple of 2" );
                }

                for ( int i = 0; i < extras.length; i += 2 )
                {
                    intent.putExtra( (String) extras[i], extras[i + 1] );
                }
            }

            // Any extras set the type to text/html, which the appId and file checks below may
            // override.
            intent.setType( "text/html" );
        }

        if ( appId.contains( "twitter" ) )
        {
            // A matching substring in appId switches the type to text/plain; an attached file
            // below still overrides it.
            intent.setType( "text/plain" );
        }

        // Only an existing regular file is attached, and its image type takes precedence over the
        // text types above. With no extras and no usable file, the intent keeps no type.
        if ( f != null && f.isFile() )
        {
            final Uri contentUri = Uri.fromFile( f );
            intent.putExtra( Intent.EXTRA_STREAM, contentUri );
            final String fileExt = FileUtils.getExtension( f.toString() );
            if ( fileExt.equalsIgnoreCase( "jpg" ) || fileExt.equalsIgnoreCase( "jpeg" ) )
            {
                intent.setType( "image/jpeg" );
            }
            else
            {
                intent.setType( "image/" + fileExt );
            }
        }

        // without a keyword the intent is started as is
        boolean isAvailable = TextUtils.isEmpty( appId );
        if ( !isAvailable )
        {
            PackageManager pm = AppContext.getContext().getPackageManager();
            // The query uses the fully built intent, so the type chosen above decides which
            // activities can match.
            final List <ResolveInfo> list = pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );
            for ( ResolveInfo ri : list )
            {
                // The loop has no break, so with several matches the last one becomes the explicit
                // component.
                if ( ri.activityInfo.name.startsWith( appId ) )
                {
                    intent.setClassName( ri.activityInfo.packageName, ri.activityInfo.name );
                    isAvailable = true;
                }
            }
        }

        // An empty appId starts the untargeted intent directly, without a chooser.
        if ( isAvailable )
        {
            a.startActivity( intent );
            b = true;

        }
        else
        {
            Log.e( LOG_TAG, "Could not find share-able application with keyword " + appId );
        }

        return b;
    }

    /**
     * This wrapper and the ones below discard shareToApp's boolean result.
     */
    public static void shareViaMms ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.android.mms", f, extras );

    }

    public static void shareViaWhatsApp ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.whatsapp", f, extras );
    }

    public static void shareViaKakaoTalk ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.kakao.talk", f, extras );
    }

    public static void shareViaKakaoStory ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.kakao.story", f, extras );
    }

    public static void shareViaWeibo ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.sina.weibo", f, extras );
    }

    public static void shareViaTencent ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.tencent", f, extras );
    }

    public static void shareViaLine ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "jp.naver.line", f, extras );
    }

    public static void shareViaTwitter ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.twitter", f, extras );
    }

    public static void shareViaFacebook ( Activity a, File f, final CharSequence... extras )
    {

        // try the facebook katana app first
        // if that doesn't work fall back to any com.facebook app
        if ( !shareToApp( a, "com.facebook.katana", f, extras ) )
        {
            // Runs only when the narrower prefix found no matching activity, so at most one share
            // is started.
            shareToApp( a, "com.facebook", f, extras );
        }
    }

    public static void shareViaInstagram ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.instagram", f, extras );
    }

    public static void shareViaPinterest ( Activity a, File f, final CharSequence... extras )
    {
        shareToApp( a, "com.pinterest", f, extras );
    }

}
