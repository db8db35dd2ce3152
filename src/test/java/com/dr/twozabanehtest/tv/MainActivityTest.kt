/*
 * Robolectric tests drive MainActivity through its WebView's client callbacks, the main looper's
 * clock and D-pad key events, then check which overlays are visible, what text they show and where
 * the on-screen cursor sits. JUnit makes a new instance for each test, so the field initialisers
 * give every test a freshly set-up activity. The client and chrome getters read the shadow on each
 * access, so they return whatever the activity has registered. Helpers fake main-frame requests
 * with a dynamic proxy, press keys as down-up pairs followed by draining the looper, and steer the
 * cursor onto a view.
 */
package com.dr.twozabanehtest.tv

import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val start = "https://www.app-host.example"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView: WebView = activity.findViewById(R.id.webView)
    private val cursor: View = activity.findViewById(R.id.cursor)
    private val client get() = shadowOf(webView).webViewClient
    private val chrome get() = shadowOf(webView).webChromeClient
    /**
     * One D-pad press moves the cursor by 10 dp in pixels; at density 2 that is 20 px per press.
     */
    private val step = 10 * activity.resources.displayMetrics.density

    /**
     * Returns one boolean per id in the order given, so assertions compare against lists such as
     * listOf(true, false, false).
     */
    private fun visible(vararg ids: Int) = ids.map { activity.findViewById<View>(it).visibility == View.VISIBLE }
    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Only isForMainFrame gives a real answer; every other method on the proxy returns null.
     */
    private fun request(mainFrame: Boolean) = Proxy.newProxyInstance(
        javaClass.classLoader, arrayOf(WebResourceRequest::class.java)
    ) { _, method, _ -> if (method.name == "isForMainFrame") mainFrame else null } as WebResourceRequest

    /**
     * Both halves go through the activity's dispatchKeyEvent, and idling afterwards runs any work
     * the press posted before the test reads the result.
     */
    private fun press(keyCode: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Robolectric never lays the WebView out: give it the screen's bounds as a real layout would.
    private fun layOut() {
        shadowOf(Looper.getMainLooper()).idle()
        webView.right = 1920
        webView.bottom = 1080
    }

    /**
     * Maps the target's drawing rect into main_layout coordinates, then presses one direction per
     * round, fixing x before y. For example, a cursor centre at x 100 with bounds.left 500 gives
     * RIGHT. It returns once the centre lies inside the bounds, and it stops without failing after
     * 300 presses.
     */
    private fun pointAt(target: View) {
        val bounds = Rect().also { target.getDrawingRect(it) }
        activity.findViewById<ViewGroup>(R.id.main_layout).offsetDescendantRectToMyCoords(target, bounds)
        repeat(300) {
            val x = cursor.x + cursor.width / 2
            val y = cursor.y + cursor.height / 2
            press(when {
                x < bounds.left -> KeyEvent.KEYCODE_DPAD_RIGHT
                x > bounds.right -> KeyEvent.KEYCODE_DPAD_LEFT
                y < bounds.top -> KeyEvent.KEYCODE_DPAD_DOWN
                y > bounds.bottom -> KeyEvent.KEYCODE_DPAD_UP
                else -> return
            })
        }
    }

    @Test
    fun startLoadsThePageBehindTheFullscreenLoader() {
        assertEquals(start, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertEquals(listOf(true, false, false), visible(R.id.fullscreen_loading, R.id.page_loading, R.id.error_overlay))
    }

    @Test
    fun pageLoadStatesPickTheLoaderAndShowThePage() {
        // A WebView has reached 100 % when it finishes a page; Robolectric's always reports 0.
        val finished = object : WebView(activity) { override fun getProgress() = 100 }
        client.onPageStarted(webView, start, null)
        assertEquals(listOf(true, false), visible(R.id.fullscreen_loading, R.id.page_loading))
        client.onPageFinished(finished, start)
        assertEquals(listOf(false, false, true), visible(R.id.fullscreen_loading, R.id.page_loading, R.id.webView))

        // After the first finished page, a new start shows only the small page loader.
        client.onPageStarted(webView, "$start/next", null)
        assertEquals(listOf(false, true), visible(R.id.fullscreen_loading, R.id.page_loading))
        // A finished URL ending in /maintenance brings back the fullscreen loader and hides the
        // page.
        client.onPageFinished(finished, "$start/maintenance")
        assertEquals(listOf(true, false, false), visible(R.id.fullscreen_loading, R.id.page_loading, R.id.webView))

        // A finished about:blank is treated as being offline.
        client.onPageFinished(finished, "about:blank")
        assertEquals(listOf(true, false), visible(R.id.error_overlay, R.id.fullscreen_loading))
        assertEquals("No internet connection", text(R.id.error_text))
    }

    @Test
    fun onlyMainFrameErrorsShowTheErrorOverlayAndSslErrorsCancel() {
        // Sub-frame errors are ignored; only the main frame's failure replaces the page.
        client.onReceivedError(webView, request(mainFrame = false), null)
        assertEquals(listOf(false), visible(R.id.error_overlay))
        client.onReceivedError(webView, request(mainFrame = true), null)
        assertEquals(listOf(true, false), visible(R.id.error_overlay, R.id.webView))
        assertEquals("No internet connection", text(R.id.error_text))

        var cancelled = false
        // The SslError argument is null. The test only records that the handler's cancel was
        // called.
        client.onReceivedSslError(webView, object : SslErrorHandler() { override fun cancel() { cancelled = true } }, null)
        assertTrue(cancelled)
    }

    @Test
    fun tenSecondsBelowFullProgressShowTheErrorOverlay() {
        // The activity's start has already taken some of the main looper's clock.
        idleFor(9_800)
        assertEquals(listOf(false), visible(R.id.error_overlay))
        // The timeouts add up to 10 000 ms, and Robolectric's progress stays at 0, which is below
        // full.
        idleFor(200)
        assertEquals(listOf(true), visible(R.id.error_overlay))
        assertEquals("No internet connection", text(R.id.error_text))
    }

    @Test
    fun httpErrorsShowForFiveSecondsFromTheLast() {
        fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Error", null, null)
        // A sub-frame 500 leaves the popup hidden.
        client.onReceivedHttpError(webView, request(mainFrame = false), response(500))
        assertEquals(listOf(false), visible(R.id.http_error_popup))
        client.onReceivedHttpError(webView, request(mainFrame = true), response(404))
        assertEquals(listOf(true), visible(R.id.http_error_popup))
        assertEquals("HTTP Error: 404", text(R.id.http_error_popup))
        idleFor(4_000)
        // The first 404 would have expired at 5 000 ms, inside the 4 999 ms wait that starts at 4
        // 000. The popup still shows at 8 999 ms and hides at 9 000, so the timer counts from the
        // 503.
        client.onReceivedHttpError(webView, request(mainFrame = true), response(503))
        idleFor(4_999)
        assertEquals("HTTP Error: 503", text(R.id.http_error_popup))
        assertEquals(listOf(true), visible(R.id.http_error_popup))
        idleFor(1)
        assertEquals(listOf(false), visible(R.id.http_error_popup))
    }

    @Test
    fun retryReloadsTheStartPageAndQuitFinishes() {
        // The cursor needs the laid-out WebView bounds before pointAt can move it across the
        // screen.
        layOut()
        // Loading another URL first means lastLoadedUrl equal to start proves that Retry loaded
        // the start page.
        webView.loadUrl("$start/elsewhere")
        client.onReceivedError(webView, request(mainFrame = true), null)
        // Idling lets the overlay's buttons be shown before the cursor is steered to them.
        shadowOf(Looper.getMainLooper()).idle()
        pointAt(activity.findViewById(R.id.btn_retry))
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf(false, true), visible(R.id.error_overlay, R.id.webView))
        assertEquals(start, shadowOf(webView).lastLoadedUrl)

        client.onReceivedError(webView, request(mainFrame = true), null)
        shadowOf(Looper.getMainLooper()).idle()
        pointAt(activity.findViewById(R.id.btn_quit))
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun dpadMovesTheCursorInsideTheWebViewAndScrollsAtItsEdges() {
        layOut()
        val (x, y) = cursor.x to cursor.y
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(listOf(x + step, y + step), listOf(cursor.x, cursor.y))
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(listOf(x, y), listOf(cursor.x, cursor.y))

        // 200 presses are more than enough, so x is held at the right edge minus the cursor's
        // width.
        repeat(200) { press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(1920f - cursor.width, cursor.x)
        repeat(100) { press(KeyEvent.KEYCODE_DPAD_DOWN) }
        assertEquals(1080f - cursor.height, cursor.y)
        val bottom = webView.scrollY
        // At the bottom edge a further DOWN scrolls the page by 100 px instead of moving the
        // cursor.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertEquals(bottom + 100, webView.scrollY)
        // A sideways press at the bottom edge leaves the vertical scroll unchanged.
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(bottom + 100, webView.scrollY)

        repeat(100) { press(KeyEvent.KEYCODE_DPAD_UP) }
        assertEquals(0f, cursor.y)
        val top = webView.scrollY
        // At the top edge UP scrolls back by 100 px.
        press(KeyEvent.KEYCODE_DPAD_UP)
        assertEquals(top - 100, webView.scrollY)
    }

    @Test
    fun centreAndEnterTapTheWebViewAtTheCursorsCentre() {
        layOut()
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        val touches = mutableListOf<String>()
        webView.setOnTouchListener { _, event -> touches += "${event.action} ${event.x} ${event.y}"; true }
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        press(KeyEvent.KEYCODE_ENTER)
        // Float division keeps the half-pixel centre that the dispatched touch carries.
        val centre = "${cursor.x + cursor.width / 2f} ${cursor.y + cursor.height / 2f}"
        // Each key gives ACTION_DOWN (0) and then ACTION_UP (1) at the centre, so CENTER and ENTER
        // together record four entries.
        assertEquals(List(2) { listOf("0 $centre", "1 $centre") }.flatten(), touches)
    }

    @Test
    fun fullscreenVideoReplacesThePageUntilHidden() {
        val video = View(activity)
        var hidden = false
        // The lambda is the CustomViewCallback; hidden turns true only when the activity calls
        // onCustomViewHidden.
        chrome.onShowCustomView(video) { hidden = true }
        assertSame(activity.findViewById(R.id.fullscreen_container), video.parent)
        assertEquals(listOf(true, false), visible(R.id.fullscreen_container, R.id.webView))
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(listOf(false, true), visible(R.id.fullscreen_container, R.id.webView))
        assertTrue(hidden)
    }

    @Test
    fun backClosesVideoThenGoesBackThenFinishes() {
        val video = View(activity)
        var hidden = false
        chrome.onShowCustomView(video) { hidden = true }
        // Back is handled in order: first a shown video is closed, then the WebView goes back if
        // it can, and only then does the activity finish.
        press(KeyEvent.KEYCODE_BACK)
        assertNull(video.parent)
        assertEquals(listOf(false, true), visible(R.id.fullscreen_container, R.id.webView))
        assertTrue(hidden)
        shadowOf(webView).setCanGoBack(true)
        press(KeyEvent.KEYCODE_BACK)
        // Exactly one goBack shows that a single press is consumed by navigation, without also
        // finishing.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }
}
