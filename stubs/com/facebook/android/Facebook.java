// Stand-in for the Facebook SDK's old android.Facebook class: only its dialog listener type is named.
package com.facebook.android;

public class Facebook {
    public interface DialogListener {
    }
}
