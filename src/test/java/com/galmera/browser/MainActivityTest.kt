/*
 * Drives MainActivity under Robolectric and checks what the user would see: the new-tab page,
 * address-bar parsing, tabs, bookmarks, service probes, menus, screenshots, downloads and links
 * from other apps. Each test builds activities with start(), acts on views by id, and reads
 * results from shadows: the WebView's last loaded URL, the latest toast, the latest dialog or the
 * latest popup menu. Tests share state through the "yida_browser" preferences. setUp seeds the
 * "services" list, and a second activity started in the same test reads what the first one saved.
 * Local HttpServer instances give real reachable services, and tearDown stops them.
 */
package com.galmera.browser

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.inputmethod.EditorInfo
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galmera.browser.stubs.MediaStoreStub
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * Every server made by server() is kept here so tearDown can stop it; otherwise its port would
     * stay bound after the test.
     */
    private val servers = ArrayList<HttpServer>()
    /**
     * The tests read and write the app's lists here, so this file name and the keys "services" and
     * "bookmarks" must match what MainActivity uses.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("yida_browser", Context.MODE_PRIVATE)
    /**
     * Binds a free port and closes it at once, giving an address where nothing listens; probes of
     * it show 离线, as lat(2) does in serviceProbes.
     */
    private val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    // 本机测试服务:对任何请求回 code
    private fun server(code: Int): String {
        // Port 0 lets the system choose a free port; the real port is read back from s.address.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A length of -1 means no body is sent, so a client sees only the status line and headers.
        s.createContext("/") { it.sendResponseHeaders(code, -1); it.close() }
        s.start(); servers.add(s)
        return "http://127.0.0.1:${s.address.port}"
    }
    /**
     * Writes services as a JSON array of {name, url} objects whose name equals the url; commit()
     * writes at once, so the next activity sees it. With no arguments it stores [].
     */
    private fun seed(vararg urls: String) = prefs.edit().putString("services",
        JSONArray(urls.map { JSONObject().put("name", it).put("url", it) }).toString()).commit()

    /**
     * The media provider must be registered before any screenshot is saved; seeding closed gives
     * each test one offline service unless it seeds again.
     */
    @Before fun setUp() { Robolectric.setupContentProvider(MediaStoreStub::class.java, "media"); seed(closed) }
    @After fun tearDown() { servers.forEach { it.stop(0) } }

    /**
     * setup() takes the activity through create, start and resume until it is visible, so views
     * are laid out before the test touches them.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    /**
     * Runs five rounds per second: each round sleeps 200 ms of real time so background probes can
     * finish, then advances the paused main looper by 200 ms so posted results and timers run.
     * idle(4) is 20 rounds.
     */
    private fun idle(seconds: Long) = repeat(seconds.toInt() * 5) {
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }
    private fun <T : View> MainActivity.v(id: Int): T = findViewById(id)
    /**
     * Only valid while a page is shown: on the new-tab page the first child of webContainer is not
     * a WebView, and the cast throws.
     */
    private fun web(a: MainActivity) = a.v<FrameLayout>(R.id.webContainer).getChildAt(0) as WebView
    private fun url(a: MainActivity) = shadowOf(web(a)).lastLoadedUrl
    private fun chips(a: MainActivity) = a.v<LinearLayout>(R.id.tabStrip).childCount
    /**
     * Fires IME_ACTION_GO on the address bar, so input goes through the same editor-action path as
     * the keyboard's Go key.
     */
    private fun go(a: MainActivity, text: String) {
        a.v<EditText>(R.id.address).setText(text); a.v<EditText>(R.id.address).onEditorAction(EditorInfo.IME_ACTION_GO)
    }
    /**
     * Opens the overflow menu by click, then calls its item listener directly. In these tests,
     * item 1 adds a tab, 2 lists bookmarks, 3 picks the engine, 4 shows about and 5 manages
     * services.
     */
    private fun menu(a: MainActivity, item: Int) {
        a.v<View>(R.id.btnMenu).performClick()
        val pm = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(pm).onMenuItemClickListener.onMenuItemClick(pm.menu.findItem(item))
    }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Drains the main looper after the click so any follow-up dialog or toast exists before the
     * next check.
     */
    private fun button(which: Int) {
        dialog().getButton(which).performClick(); shadowOf(Looper.getMainLooper()).idle()
    }
    /**
     * listView is null for a dialog without a list, and the !! then throws.
     */
    private fun pick(pos: Int) = dialog().listView!!.performItemClick(null, pos, 0)
    /**
     * Returns the listener's result; true means the long-press was handled.
     */
    private fun longPress(pos: Int) = dialog().listView!!.onItemLongClickListener.onItemLongClick(null, null, pos, 0)
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Tells the on and off star icons apart by the drawable resource each was built from.
     */
    private fun star(a: MainActivity) = shadowOf(a.v<ImageButton>(R.id.btnStar).drawable).createdFromResId
    private fun rows(a: MainActivity) = a.v<LinearLayout>(R.id.ntServices)

    @Test fun startsOnOneNewtab() {
        seed(server(200), closed)
        val c = start()
        val a = c.get()
        assertEquals(1, chips(a))
        assertTrue(a.v<TextView>(R.id.ntClock).text.matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertTrue(a.v<TextView>(R.id.ntDate).text.contains("年"))
        assertEquals(8, a.v<GridLayout>(R.id.ntLinks).childCount)
        // Two seeded services, one reachable and one closed, give two rows whatever their probe
        // result.
        assertEquals(2, rows(a).childCount)
        assertTrue(a.v<TextView>(R.id.ntFooter).text.contains("引擎: 百度"))
        idle(1); c.destroy()  // 关闭后时钟不再每秒重排
        // hasMessagesOrCallbacks counts both messages and posted Runnables, so any tick or probe
        // result left on uiHandler fails the test.
        assertFalse(a.uiHandler.hasMessagesOrCallbacks())
    }

    @Test fun addressBarAndNewtabSearch() {
        val a = start().get()
        a.v<EditText>(R.id.ntSearch).setText("一达")
        a.v<View>(R.id.ntSearchBtn).performClick()
        // Search terms are percent-encoded with Uri.encode and added to the Baidu query prefix.
        assertEquals("https://www.baidu.com/s?wd=" + Uri.encode("一达"), url(a))
        go(a, "example.com")
        assertEquals("https://example.com", url(a))
    }

    @Test fun resolveInputRules() {
        val a = start().get()
        go(a, "localhost:8080/x"); assertEquals("http://localhost:8080/x", url(a))
        go(a, "10.1.2.3:81"); assertEquals("http://10.1.2.3:81", url(a))
        go(a, "a-b.example.cn/p"); assertEquals("https://a-b.example.cn/p", url(a))
        // Input that already has a scheme, in any letter case, loads unchanged.
        for (s in listOf("http://h", "HTTPS://h", "file:///a", "about:blank", "chrome://version", "intent://x")) {
            go(a, s); assertEquals(s, url(a))
        }
        go(a, "   "); assertEquals("intent://x", url(a))
        // Text with a space is a search, and the space is encoded as %20, not +.
        go(a, "hello world"); assertEquals("https://www.baidu.com/s?wd=hello%20world", url(a))
    }

    @Test fun pageControlsAndHome() {
        val a = start().get()
        // The shadow only counts goBack, goForward and reload calls and does not navigate; the
        // pushed entries give it a history.
        go(a, "a.com"); val wv = web(a); shadowOf(wv).run { pushEntryToHistory("https://a.com"); pushEntryToHistory("https://b.com") }
        a.v<View>(R.id.btnBack).performClick(); a.v<View>(R.id.btnForward).performClick()
        a.v<View>(R.id.btnReload).performClick()
        assertEquals(1, shadowOf(wv).goBackInvocations)
        assertEquals(1, shadowOf(wv).goForwardInvocations)
        assertEquals(1, shadowOf(wv).reloadInvocations)
        a.v<View>(R.id.btnHome).performClick()
        // Home swaps the WebView out of the container for the new-tab view and clears the address
        // bar.
        assertTrue(a.v<FrameLayout>(R.id.webContainer).getChildAt(0) !is WebView)
        assertEquals("", a.v<EditText>(R.id.address).text.toString())
        go(a, "yida://newtab"); go(a, "b.com"); go(a, "yida://newtab")
        assertTrue(a.v<TextView>(R.id.ntClock) != null)
    }

    @Test fun backKey() {
        val a = start().get()
        go(a, "a.com"); shadowOf(web(a)).setCanGoBack(true)
        a.v<EditText>(R.id.address).requestFocus()
        // The first back press only clears focus from the address bar, the second steps back in
        // history, the third closes the extra tab, and the last one finishes the activity.
        a.onBackPressed(); assertFalse(a.v<EditText>(R.id.address).hasFocus())
        a.onBackPressed(); assertEquals(1, shadowOf(web(a)).goBackInvocations)
        menu(a, 1); assertEquals(2, chips(a))
        a.onBackPressed(); assertEquals(1, chips(a))
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressed(); assertTrue(a.isFinishing)
    }

    @Test fun tabs() {
        val a = start().get()
        repeat(6) { menu(a, 1) }
        assertEquals(6, chips(a))
        val strip = a.v<LinearLayout>(R.id.tabStrip)
        // Tab ids are read through activeTabId; the first chip has id 2 here.
        strip.getChildAt(0).performClick(); assertEquals(2, a.activeTabId)
        (strip.getChildAt(1) as LinearLayout).getChildAt(2).performClick(); assertEquals(5, chips(a))
        // The six tabs have ids 2 to 7. Closing the last one leaves one chip with id 8, so ids
        // keep counting up and are not reused.
        while (chips(a) > 1) (strip.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        (strip.getChildAt(0) as LinearLayout).getChildAt(2).performClick()
        assertEquals(1, chips(a)); assertEquals(8, a.activeTabId)
        // 页面 window.open → 新标签
        go(a, "a.com"); val wv = web(a)
        val msg = Message.obtain(Handler(Looper.getMainLooper()))
        val transport = wv.WebViewTransport(); msg.obj = transport
        // Stands for a page calling window.open: the assert expects the activity to place the new
        // tab's WebView in the transport.
        shadowOf(wv).webChromeClient.onCreateWindow(wv, false, true, msg)
        assertEquals(2, chips(a)); assertEquals(web(a), transport.webView)
        // 标签名跟随页面标题
        shadowOf(web(a)).pushEntryToHistory("https://b.com")
        // The shadow never loads pages, so onPageFinished is called by hand; the label then shows
        // the URL.
        shadowOf(web(a)).webViewClient.onPageFinished(web(a), "https://b.com")
        assertEquals("https://b.com", ((strip.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text)
    }

    @Test fun bookmarks() {
        val a = start().get()
        go(a, "x.org"); a.v<View>(R.id.btnStar).performClick()
        assertEquals("已收藏", toast()); assertEquals(R.drawable.ic_star_on, star(a))
        a.v<View>(R.id.btnStar).performClick()
        assertEquals("已取消收藏", toast()); assertEquals(R.drawable.ic_star_off, star(a))
        a.v<View>(R.id.btnStar).performClick()
        // Starring x.org again adds it after the saved ones, and row 10 is x.org, the eleventh
        // row; picking it opens a new tab.
        menu(a, 2); pick(10); assertEquals(2, chips(a)); assertEquals("https://x.org", url(a))
        // The long-press removes row 0 with no confirmation step, so the saved list drops from 11
        // to 10, as the next activity shows.
        menu(a, 2); assertTrue(longPress(0))
        val b = start().get()
        assertEquals(10, JSONArray(prefs.getString("bookmarks", null)).length())
        b.v<GridLayout>(R.id.ntLinks).getChildAt(0).performClick()
        assertEquals("http://127.0.0.1:8000", url(b))
        prefs.edit().putString("bookmarks", "[]").commit()
        // With an empty list, a toast is shown in place of a dialog.
        menu(start().get(), 2); assertEquals("暂无书签", toast())
    }

    @Test fun serviceProbes() {
        // Any HTTP answer below 500 counts as up, so the 404 server shows a latency in ms; the 500
        // server shows 离线, just like the closed port.
        seed(server(404), server(500), closed)
        val a = start().get(); idle(4)
        // In a row, child 0 is the status dot and child 2 is the latency text.
        val lat = { i: Int -> ((rows(a).getChildAt(i) as LinearLayout).getChildAt(2) as TextView).text.toString() }
        val dot = { i: Int -> ((rows(a).getChildAt(i) as LinearLayout).getChildAt(0).background as ColorDrawable).color }
        assertTrue(lat(0).endsWith("ms")); assertEquals(a.getColor(R.color.up_green), dot(0))
        assertEquals("离线", lat(1)); assertEquals("离线", lat(2)); assertEquals(a.getColor(R.color.down_red), dot(2))
        // The hint stays hidden while any service is up and shows when all of them are offline.
        assertEquals(View.GONE, a.v<View>(R.id.ntSvcHint).visibility)
        rows(a).getChildAt(0).performClick(); assertEquals(2, chips(a))
        seed(closed)
        val b = start().get(); idle(4)
        assertEquals(View.VISIBLE, b.v<View>(R.id.ntSvcHint).visibility)
        seed()
        // An empty service list hides the whole section.
        assertEquals(View.GONE, rows(start().get()).visibility)
    }

    @Test fun servicesManager() {
        val a = start().get()
        menu(a, 5); pick(0); assertEquals(closed, url(a))
        // The first positive button opens the add form. Confirming that form empty only gives the
        // toast.
        menu(a, 5); button(AlertDialog.BUTTON_POSITIVE)
        button(AlertDialog.BUTTON_POSITIVE)
        assertEquals("地址不能为空", toast())
        menu(a, 5); button(AlertDialog.BUTTON_POSITIVE)
        val form = dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as LinearLayout
        (form.getChildAt(1) as EditText).setText("http://127.0.0.1:1")
        button(AlertDialog.BUTTON_POSITIVE)
        // Android's org.json writes / as \/, so the expected text escapes it.
        assertTrue(prefs.getString("services", null)!!.contains("\"name\":\"http:\\/\\/127.0.0.1:1\""))
        menu(a, 5); button(AlertDialog.BUTTON_NEGATIVE)
        assertEquals("已恢复默认服务清单", toast())
        menu(a, 5); assertTrue(longPress(0))
        assertEquals(8, rows(start().get()).childCount)
    }

    @Test fun engineChoice() {
        val a = start().get()
        menu(a, 3); pick(1)
        // The engine picked from the list, row 1 here, is used by later address-bar searches and
        // is kept for new activities.
        go(a, "猫"); assertEquals("https://www.bing.com/search?q=" + Uri.encode("猫"), url(a))
        a.v<View>(R.id.btnMenu).performClick()
        assertEquals("⚙ 搜索引擎: 必应", ShadowPopupMenu.getLatestPopupMenu().menu.findItem(3).title)
        assertTrue(start().get().v<TextView>(R.id.ntFooter).text.contains("引擎: 必应"))
    }

    @Test fun about() {
        menu(start().get(), 4)
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text
        assertTrue(text.contains("版本: v1.1.0") && text.contains("Chromium WebView"))
    }

    @Test fun screenshot() {
        val a = start().get()
        a.v<View>(R.id.btnShot).performClick()
        val name = toast().removePrefix("📷 已保存: ")
        // The file is found through the name in the toast, under the path MediaStoreStub resolves
        // from external storage.
        val png = BitmapFactory.decodeFile(File(Environment.getExternalStorageDirectory(), "Pictures/一达浏览器/$name").path)
        // The image is as wide as the new-tab view that was captured.
        assertEquals(a.v<FrameLayout>(R.id.webContainer).getChildAt(0).width, png.width)
        go(a, "a.com"); a.v<View>(R.id.btnShot).performClick()
        // Once a page is loaded, the WebView has drawn nothing under Robolectric, so the shot is
        // refused.
        assertEquals("页面尚未渲染完成", toast())
    }

    @Test fun download() {
        val a = start().get(); go(a, "a.com")
        // The cookie set for the URL must come back in the request's Cookie header.
        CookieManager.getInstance().setCookie("http://127.0.0.1:1/f.zip", "k=v")
        // A null content disposition leaves the file name to the URL path, f.zip.
        shadowOf(web(a)).downloadListener.onDownloadStart("http://127.0.0.1:1/f.zip", "UA/1", null, "application/zip", 1)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals("开始下载", toast())
        val req = shadowOf(dm.getRequest(0))
        assertTrue(req.requestHeaders.any { it.first == "User-Agent" && it.second == "UA/1" })
        assertTrue(req.requestHeaders.any { it.first == "Cookie" && it.second.contains("k=v") })
        assertTrue(req.destination.path!!.endsWith("/" + Environment.DIRECTORY_DOWNLOADS + "/f.zip"))
    }

    @Test fun linksFromOutside() {
        val c = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.org")))
        // A VIEW intent at launch opens its link in a second tab beside the new-tab page, and each
        // later intent adds one more.
        assertEquals(2, chips(c.get())); assertEquals("https://x.org", url(c.get()))
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("http://y.org")))
        assertEquals(3, chips(c.get())); assertEquals("http://y.org", url(c.get()))
        // Returning true keeps mailto out of the WebView and hands it to another app through an
        // ACTION_VIEW activity.
        assertTrue(shadowOf(web(c.get())).webViewClient.shouldOverrideUrlLoading(web(c.get()), "mailto:a@b.c"))
        assertEquals("mailto:a@b.c", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
    }
}
