/*
 * Shows a modal progress spinner. Each shorter showProgress overload fills in one default
 * (determinate false, cancelable false, no cancel listener) and calls the next. The full overload
 * builds a LoadingDialog with the circle_center_dialog style, sets a wrap-content ProgressBar as
 * its only content, shows it at once, and returns it so the caller can dismiss it later.
 */
package com.selverel.lakme.makeuppro.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.selverel.lakme.makeuppro.R;

public class LoadingDialog extends Dialog
{
    public static LoadingDialog showProgress(Context ctx, CharSequence title, CharSequence message)
    {
        return showProgress(ctx, title, message, false);
    }

    public static LoadingDialog showProgress(Context ctx, CharSequence title, CharSequence message, boolean determinate)
    {
        return showProgress(ctx, title, message, determinate, false);
    }

    public static LoadingDialog showProgress(Context ctx, CharSequence title, CharSequence message, boolean determinate, boolean cancelable)
    {
        return showProgress(ctx, title, message, determinate, cancelable, null);
    }

    public static LoadingDialog showProgress(Context context, CharSequence title, CharSequence message, boolean determinate, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        final LoadingDialog loading_dialog = new LoadingDialog(context);
        loading_dialog.setTitle(title);
        // With cancelable false, the back key does not close the dialog, so the caller has to
        // dismiss it.
        loading_dialog.setCancelable(cancelable);
        loading_dialog.setOnCancelListener(cancelListener);
        ProgressBar pb = new ProgressBar(context);
        loading_dialog.setContentView(pb, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        loading_dialog.show();

        return loading_dialog;
    }

    public LoadingDialog(Context context)
    {
        super(context, R.style.circle_center_dialog);
    }
}
