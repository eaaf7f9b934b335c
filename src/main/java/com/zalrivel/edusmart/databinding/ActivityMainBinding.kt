/*
 * Inflates the activity_main layout with no parent, then looks up its swipe-refresh container, web
 * view, progress bar and floating button by id once, at construction. Each lookup is asserted
 * non-null, so a layout missing any of these ids makes inflate throw.
 */
package com.zalrivel.edusmart.databinding

import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrivel.edusmart.R

/**
 * The view binding of layout activity_main, written by hand in place of the one Android's build
 * generates.
 */
class ActivityMainBinding private constructor(val root: FrameLayout) {

    val swipeRefresh = root.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)!!
    val webview = root.findViewById<WebView>(R.id.webview)!!
    val loading = root.findViewById<ProgressBar>(R.id.loading)!!
    val fabFocus = root.findViewById<FloatingActionButton>(R.id.fabFocus)!!

    companion object {
        /**
         * The cast throws if the layout's root view is not a FrameLayout, and with a null parent
         * the root's own layout_ attributes are not applied.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as FrameLayout)
    }
}
