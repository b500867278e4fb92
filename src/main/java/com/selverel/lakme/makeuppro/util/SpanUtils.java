/*
 * Builds styled text by joining the input sequences into a SpannableStringBuilder and covering the
 * whole result with one span. applySpans attaches the spans at zero length, appends the text, then
 * stretches the spans to the full length, or removes them if the text is empty.
 */
package com.selverel.lakme.makeuppro.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

/**
 * Various helper methods for building string spans
 *
 */
public class SpanUtils {
	/**
	 * SpannableStringBuilder.append copies the spans of Spanned inputs, so styling already present
	 * in a and b is kept.
	 */
	public static CharSequence concat(CharSequence a, CharSequence b) {
		SpannableStringBuilder b2 = new SpannableStringBuilder();
		b2.append(a);
		b2.append(b);
		return b2;
	}
	
	private static CharSequence applySpans(CharSequence[] strs, Object ...spans) {
		SpannableStringBuilder b = new SpannableStringBuilder();
		
		// The final range is set by applySpanRange afterwards, so the result does not depend on
		// how this zero-length placement grows during the appends.
		prepareSpans(b, spans);
		
		for(CharSequence s : strs) {
			b.append(s);
		}
		
		applySpanRange(b, spans);
		
		return b;
	}
	
	private static void prepareSpans(Spannable sp, Object[] spans) {
		for(int i = 0; i < spans.length; i++) {
			sp.setSpan(spans[i], 0, 0, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
	}
	
	
	/**
	 * Apply the spans to their respective ranges
	 */
	private static void applySpanRange(Spannable sp, Object[] spans) {
		// For "ab" plus "cd", len is 4, and each span covers 0..4 as exclusive-exclusive, so text
		// later added at either end stays unstyled. Zero-length exclusive-exclusive spans are
		// rejected by Android, which is why empty text removes the spans instead.
		int len = sp.length();

		for(int i = 0; i < spans.length; i++) {
			if(len > 0) {
				sp.setSpan(spans[i], 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			else {
				sp.removeSpan(spans[i]);
			}
		}
	}

	
	/**
	 * Bolds the given input sequences
	 */
	public static CharSequence bold(CharSequence... strs) {
		return applySpans(strs, new StyleSpan(Typeface.BOLD));
	}
	
	
	/**
	 * Italicizes the given input sequences
	 */
	public static CharSequence italic(CharSequence... strs) {
		return applySpans(strs, new StyleSpan(Typeface.ITALIC));
	}
	
	
	/**
	 * c is an ARGB colour int, for example 0xFFFF0000; one ForegroundColorSpan covers all the
	 * joined sequences.
	 */
	public static CharSequence colored(int c, CharSequence... strs) {
		return applySpans(strs, new ForegroundColorSpan(c));
		
	}
}
