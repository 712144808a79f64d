/*
 * A WebView subclass that declares only the (Context, AttributeSet) constructor, which layout
 * inflation calls.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The WebView of FineCaddieActivity's pages. */
public class CustomWebview extends WebView {
    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
