// Stand-in for the legacy AdMob SDK's AdSize, handed to custom-event banners.
package com.google.ads;

public class AdSize {
}
