/*
 * Shows one web page full screen in a WebView and drives it with a D-pad–controlled cursor,
 * turning key presses into cursor moves, edge scrolling and synthetic taps. setupWebView installs
 * the page and chrome clients, loads the page and starts a 10-second load timeout. The page
 * callbacks share the flags isFirstLoad and hasError to choose between the fullscreen loader, the
 * small page loader, the error overlay and the transient HTTP popup. Back presses close fullscreen
 * video first, then walk WebView history, then finish. Retry re-runs setupWebView, which
 * re-installs both clients and reloads.
 */
package com.dr.twozabanehtest.tv

import android.graphics.Bitmap
import android.graphics.Color
import android.net.http.SslError
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var fullscreenContainer: FrameLayout
    private lateinit var cursor: ImageView
    private lateinit var fullscreenLoading: View
    private lateinit var pageLoading: View
    private lateinit var mainLayout: FrameLayout
    private var customView: View? = null
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    private lateinit var errorOverlay: View
    private lateinit var errorText: TextView
    private lateinit var btnRetry: Button
    private lateinit var btnQuit: Button
    private lateinit var httpErrorPopup: TextView
    /**
     * Lazy because resources cannot be read before onCreate; it converts the dp cursor step to
     * pixels.
     */
    private val density: Float by lazy { resources.displayMetrics.density }
    private var isFirstLoad = true
    private var hasError = false

    /**
     * Starting position in raw pixels; only the later moves are scaled by density.
     */
    private var cursorX = 300f
    private var cursorY = 300f

    /**
     * In dp; with density 2.0 each key press moves the cursor 20 px.
     */
    private val CURSOR_STEP = 10f

    /**
     * Compared directly with cursorY in pixels, without density scaling.
     */
    private val EDGE_THRESHOLD = 40f

    private val SCROLL_STEP = 100

    /**
     * One handler holds only the load timeout, so removeCallbacksAndMessages(null) on it clears
     * exactly that pending check.
     */
    private var loadTimeoutHandler = Handler(Looper.getMainLooper())
    private var lastCursorY = 0f
    /**
     * Sign of the last vertical step, so edge scrolling only happens when pushing toward an edge,
     * not when moving away from it.
     */
    private var lastMoveDy = 0f
    private val httpErrorHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so showHttpError can cancel the pending hide before rescheduling
     * it.
     */
    private val hideHttpErrorRunnable = Runnable { httpErrorPopup.visibility = View.GONE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        webView = findViewById(R.id.webView)
        fullscreenContainer = findViewById(R.id.fullscreen_container)
        cursor = findViewById(R.id.cursor)
        fullscreenLoading = findViewById(R.id.fullscreen_loading)
        pageLoading = findViewById(R.id.page_loading)
        mainLayout = findViewById(R.id.main_layout)

        errorOverlay = findViewById(R.id.error_overlay)
        errorText = findViewById(R.id.error_text)
        btnRetry = findViewById(R.id.btn_retry)
        btnQuit = findViewById(R.id.btn_quit)

        httpErrorPopup = findViewById(R.id.http_error_popup)

        setupWebView()
        setupBackPressed()
        setupErrorButtons()

        webView.isFocusable = false
        webView.isFocusableInTouchMode = true

        // post defers until after layout, so the position is applied once the views exist on
        // screen.
        cursor.post {
            cursor.x = cursorX
            cursor.y = cursorY
        }
    }

    // D-pad keys move the on-screen cursor; center/enter taps at its position.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is consumed; key repeats while a button is held also arrive as
        // ACTION_DOWN, so holding a direction keeps moving the cursor.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> { moveCursor(-CURSOR_STEP, 0f); return true }
                KeyEvent.KEYCODE_DPAD_RIGHT -> { moveCursor(CURSOR_STEP, 0f); return true }
                KeyEvent.KEYCODE_DPAD_UP -> { moveCursor(0f, -CURSOR_STEP); return true }
                KeyEvent.KEYCODE_DPAD_DOWN -> { moveCursor(0f, CURSOR_STEP); return true }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { performClickAtCursor(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private fun moveCursor(dx: Float, dy: Float) {
        cursorX += dx * density
        cursorY += dy * density

        // Keeps the whole cursor inside the WebView; e.g. width 1920 and cursor width 48 limit
        // cursorX to 0..1872.
        cursorX = cursorX.coerceIn(0f, (webView.width - cursor.width).toFloat())
        cursorY = cursorY.coerceIn(0f, (webView.height - cursor.height).toFloat())

        // Translation is used as the position, matching the x/y set in onCreate while the cursor's
        // layout offset is zero.
        cursor.translationX = cursorX
        cursor.translationY = cursorY
        lastMoveDy = dy
        handleEdgeScroll()
    }

    // Scrolls the page when the cursor is pushed against the top or bottom edge.
    private fun handleEdgeScroll() {
        // E.g. height 1080, cursor 48: pressing down with cursorY at 992 or more scrolls 100 px,
        // and the cursor stays clamped at the bottom.
        if (cursorY >= webView.height - cursor.height - EDGE_THRESHOLD && lastMoveDy > 0) {
            webView.scrollBy(0, SCROLL_STEP)
        }

        if (cursorY <= EDGE_THRESHOLD && lastMoveDy < 0) {
            webView.scrollBy(0, -SCROLL_STEP)
        }

        lastCursorY = cursorY
    }

    // Simulates a tap at the cursor's center.
    private fun performClickAtCursor() {
        val downTime = SystemClock.uptimeMillis()
        // Taps the cursor's center rather than its top-left corner.
        val clickX = cursorX + cursor.width / 2f
        val clickY = cursorY + cursor.height / 2f

        val downEvent = MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, clickX, clickY, 0)
        // The up event is stamped 20 ms after the down, so the pair reads as a short tap.
        val upEvent = MotionEvent.obtain(downTime, downTime + 20, MotionEvent.ACTION_UP, clickX, clickY, 0)

        // Sent through the root layout, so whichever view is under the point receives it,
        // including overlay buttons as well as the WebView.
        mainLayout.dispatchTouchEvent(downEvent)
        mainLayout.dispatchTouchEvent(upEvent)

        // The events are returned to the pool only after both dispatches have completed.
        downEvent.recycle()
        upEvent.recycle()
    }

    private fun setupWebView() {
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                // Each new load clears the error flag and cancels any earlier timeout before
                // showing a loader.
                hasError = false
                loadTimeoutHandler.removeCallbacksAndMessages(null)
                // The first load uses the fullscreen loader; later navigations show the smaller
                // page loader.
                if (isFirstLoad) fullscreenLoading.visibility = View.VISIBLE else pageLoading.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("Cycle", "Finish: " + url)
                loadTimeoutHandler.removeCallbacksAndMessages(null)
                fullscreenLoading.visibility = View.GONE
                pageLoading.visibility = View.GONE

                // If an error arrived during this load, the error overlay stays and the visibility
                // logic below is skipped.
                if (hasError) return

                isFirstLoad = false
                // Pages whose URL contains these words keep the fullscreen loader visible and hide
                // the WebView.
                if (url?.contains("maintenance") == true || url?.contains("upgrade") == true) {
                    fullscreenLoading.visibility = View.VISIBLE
                    webView.visibility = View.GONE
                } else {
                    webView.visibility = View.VISIBLE
                }

                // A finished load with zero progress or a blank URL is treated as no connection.
                if (view?.progress == 0 || url.isNullOrEmpty() || url == "about:blank") {
                    showError("No internet connection")
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // Sub-resource failures are ignored; only the main document triggers the error
                // overlay.
                if (request?.isForMainFrame == true) {
                    loadTimeoutHandler.removeCallbacksAndMessages(null)
                    showError("No internet connection")
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true) {
                    loadTimeoutHandler.removeCallbacksAndMessages(null)
                    // HTTP errors only show a temporary popup; the overlay stays hidden and the
                    // page is left visible.
                    showHttpError(errorResponse?.statusCode)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Each certificate error cancels the request; no error message is shown here.
                handler?.cancel()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            // Used for fullscreen content such as video: the WebView is hidden and the supplied
            // view is hosted in the container.
            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                customView = view
                customViewCallback = callback
                webView.visibility = View.GONE
                fullscreenContainer.addView(view)
                fullscreenContainer.visibility = View.VISIBLE
            }

            override fun onHideCustomView() {
                fullscreenContainer.visibility = View.GONE
                fullscreenContainer.removeView(customView)
                customView = null
                webView.visibility = View.VISIBLE
                // The page is told the custom view is gone only after it has been removed from the
                // container.
                customViewCallback?.onCustomViewHidden()
            }
        }

        val settings = webView.settings
        webView.setBackgroundColor(Color.TRANSPARENT)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        // Lets media start without a user gesture, since taps here are synthetic.
        settings.mediaPlaybackRequiresUserGesture = false
        webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null)

        // Runs on every call, including Retry, so each reload starts with no cache or history.
        webView.clearCache(true)
        webView.clearHistory()

        webView.loadUrl("https://www.app-host.example")
        // Started after loadUrl so the 10-second window covers this load.
        startLoadTimeout()
    }

    private fun setupBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Same teardown as onHideCustomView, but it also makes the cursor visible again.
                if (customView != null) {
                    fullscreenContainer.visibility = View.GONE
                    fullscreenContainer.removeView(customView)
                    customView = null
                    webView.visibility = View.VISIBLE
                    cursor.visibility = View.VISIBLE
                    customViewCallback?.onCustomViewHidden()
                } else if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    finish()
                }
            }
        })
    }

    private fun setupErrorButtons() {
        // Retry re-runs the whole WebView setup, re-installing both clients, reloading and
        // restarting the timeout; isFirstLoad stays false once any load has finished without
        // error.
        btnRetry.setOnClickListener { hideError(); setupWebView() }
        btnQuit.setOnClickListener { finish() }
    }

    private fun showError(message: String) {
        // Setting the flag stops onPageFinished and the timeout from changing the views while the
        // overlay is up.
        hasError = true
        webView.visibility = View.GONE
        fullscreenLoading.visibility = View.GONE
        pageLoading.visibility = View.GONE
        errorOverlay.visibility = View.VISIBLE
        errorText.text = message
    }

    private fun hideError() {
        errorOverlay.visibility = View.GONE
        // The WebView becomes visible again before the reload that Retry starts next.
        webView.visibility = View.VISIBLE
    }

    private fun startLoadTimeout() {
        loadTimeoutHandler.removeCallbacksAndMessages(null)
        loadTimeoutHandler.postDelayed({
            // Fires only if the page is still below 100% progress after 10 s and no other error
            // has been shown.
            if (webView.progress < 100 && !hasError) {
                showError("No internet connection")
            }
        }, 10000)
    }

    private fun showHttpError(statusCode: Int?) {
        // A null status code is shown as the text "null".
        httpErrorPopup.text = "HTTP Error: $statusCode"
        httpErrorPopup.visibility = View.VISIBLE
        // Repeated errors restart the 5-second window instead of hiding the popup early.
        httpErrorHandler.removeCallbacks(hideHttpErrorRunnable)
        httpErrorHandler.postDelayed(hideHttpErrorRunnable, 5000)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the pending hide and load timeout so they cannot touch the views after the
        // activity is gone, and releases the WebView.
        httpErrorHandler.removeCallbacksAndMessages(null)
        // Cancels the pending load timeout so it cannot run showError after the activity is
        // destroyed.
        loadTimeoutHandler.removeCallbacksAndMessages(null)
        webView.destroy()
    }
}
