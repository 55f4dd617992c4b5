/*
 * Runs a single-activity tabbed browser: the toolbar, the address bar and a tab strip drive a list
 * of Tab objects, and the active one is shown in one shared container. A tab holds either the
 * shared, pre-inflated home page view or its own WebView, which is created on first navigation and
 * destroyed when the tab closes or returns home. Bookmarks, the chosen search engine and the
 * services list are kept in SharedPreferences as JSON and loaded once in onCreate. The home page
 * shows a one-second clock, up to eight bookmark tiles and a services list whose reachability is
 * checked on background threads, with results posted back through uiHandler. After any change to
 * tabs or page state, renderTabStrip and syncChrome rebuild the strip and toolbar from the tab
 * list.
 */
package com.galmera.browser

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 一达浏览器 (Android 端)
 * v1.1.0 — 多标签(最多 6 个) + 智能地址栏 + 服务清单
 */
class MainActivity : AppCompatActivity() {

    /**
     * Sentinel URL for the built-in home page. resolveInput passes it through unchanged because it
     * matches the allowed-scheme pattern, and navigateActive compares against it to switch a tab
     * back to the home view.
     */
    val NEWTAB = "yida://newtab"

    /**
     * createTab enforces this cap by closing the earliest tab in list order that is not active
     * before adding a new one, so the count never grows past this value.
     */
    private val MAX_TABS = 6 // 满 6 个再开时自动关最早的非活动标签

    // 书签 + 服务 + 引擎 持久化
    private val PREFS = "yida_browser"
    /**
     * Preference keys. The bookmarks and services values are JSON array strings written by
     * saveBookmarks and saveServices and parsed back in onCreate.
     */
    private val KEY_BOOKMARKS = "bookmarks"
    private val KEY_ENGINE = "engine"
    /**
     * A stored services value that is present but empty stays empty. DEFAULT_SERVICES is seeded
     * only when this key is absent altogether.
     */
    private val KEY_SERVICES = "services"

    // 首次启动默认的服务清单(可在菜单-服务管理里改)
    private val DEFAULT_SERVICES = listOf(
        ServiceInfo("禾搜搜索", "http://127.0.0.1:8000"),
        ServiceInfo("麦搜", "http://127.0.0.1:7700"),
        ServiceInfo("伊大淘好物", "http://192.168.1.23:8092"),
        ServiceInfo("外贸全球站", "http://192.168.1.23:8091"),
        ServiceInfo("蜘蛛池", "http://127.0.0.1:8093"),
        ServiceInfo("麦码", "http://127.0.0.1:7800"),
        ServiceInfo("禾田 IM", "http://192.168.1.23:8090"),
        ServiceInfo("管伊佳 ERP", "http://127.0.0.1:3000"),
        ServiceInfo("ComfyUI", "http://127.0.0.1:8188"),
    )

    // 服务清单条目(名称 + 地址)
    private data class ServiceInfo(val name: String, val url: String)

    /**
     * Search URL templates keyed by engine id. resolveInput fills %s through String.format with
     * the URI-encoded query.
     */
    private val ENGINES = mapOf(
        "baidu" to "https://www.baidu.com/s?wd=%s",
        "bing" to "https://www.bing.com/search?q=%s",
        "hesou" to "http://127.0.0.1:8000/search?q=%s",
        "maisearch" to "http://127.0.0.1:7700/search?q=%s",
    )
    /**
     * Display labels keyed like ENGINES. chooseEngine pairs the values of this map with the keys
     * of ENGINES by position, so both maps must keep the same key order.
     */
    private val ENGINE_NAMES = mapOf(
        "baidu" to "百度", "bing" to "必应", "hesou" to "禾搜(本地)", "maisearch" to "麦搜(本地)",
    )

    // 标签:每个 Tab 一个 id, webView 懒创建(新标签展示一达主页)
    class Tab(val id: Int) {
        // Stays null while the tab shows the home page. It is created lazily by createTab or
        // navigateActive and set back to null when navigating home.
        var webView: WebView? = null
        var isNewtab = false
        var title = "新标签页"
        var url = ""
        var loading = false
    }
    /**
     * Insertion order is creation order. Eviction, the fallback selection after a close, tab-strip
     * order and scroll offsets all depend on it.
     */
    private val tabs = ArrayList<Tab>()
    /**
     * -1 means no tab is selected. closeTab sets it briefly before picking a successor.
     */
    var activeTabId = -1
    /**
     * Increments on every createTab and is never reused, so ids stay unique for as long as the
     * activity lives.
     */
    private var nextTabId = 1

    // 控件
    private lateinit var prefs: SharedPreferences
    private lateinit var tabScroll: HorizontalScrollView
    private lateinit var tabStrip: LinearLayout
    private lateinit var address: EditText
    private lateinit var btnBack: ImageButton
    private lateinit var btnForward: ImageButton
    private lateinit var btnReload: ImageButton
    private lateinit var btnHome: ImageButton
    private lateinit var btnStar: ImageButton
    private lateinit var webContainer: FrameLayout
    private lateinit var newtabView: View
    /**
     * Guards initNewtab so the listeners and the self-reposting clock are installed only once,
     * even though many tabs share newtabView.
     */
    private var newtabInited = false

    // 状态
    private var engine = "baidu"
    private var bookmarks = JSONArray()
    private val servicesList = ArrayList<ServiceInfo>() // 用户管理的服务清单
    /**
     * Main-looper handler. It carries the clock ticks, the 3.5 s service hint and probe results,
     * and all of them are cleared in onDestroy.
     */
    val uiHandler = Handler(Looper.getMainLooper())

    /**
     * Order matters here: prefs, bookmarks and services must load, and every view plus newtabView
     * must exist, before createTab runs. createTab activates the tab, which renders the home page
     * and the toolbar state from that data.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        engine = prefs.getString(KEY_ENGINE, "baidu") ?: "baidu"
        // A missing or unparsable stored value falls back to an empty array. The next line then
        // swaps in the defaults only when the key is absent.
        bookmarks = try { JSONArray(prefs.getString(KEY_BOOKMARKS, null)) } catch (e: Exception) { JSONArray() }
        if (!prefs.contains(KEY_BOOKMARKS)) bookmarks = defaultBookmarks()
        // 加载服务清单(没有则种入默认清单)
        servicesList.clear()
        val sa = try { JSONArray(prefs.getString(KEY_SERVICES, null)) } catch (e: Exception) { JSONArray() }
        // Entries missing name or url get empty strings from optString, not an exception.
        if (prefs.contains(KEY_SERVICES)) {
            for (i in 0 until sa.length()) {
                val o = sa.getJSONObject(i)
                servicesList.add(ServiceInfo(o.optString("name"), o.optString("url")))
            }
        } else {
            servicesList.addAll(DEFAULT_SERVICES)
        }

        tabScroll = findViewById(R.id.tabScroll)
        tabStrip = findViewById(R.id.tabStrip)
        address = findViewById(R.id.address)
        btnBack = findViewById(R.id.btnBack)
        btnForward = findViewById(R.id.btnForward)
        btnReload = findViewById(R.id.btnReload)
        btnHome = findViewById(R.id.btnHome)
        btnStar = findViewById(R.id.btnStar)
        webContainer = findViewById(R.id.webContainer)

        // 预渲染新标签页
        newtabView = LayoutInflater.from(this).inflate(R.layout.activity_newtab, webContainer, false)

        wireToolbar()
        // Every launch first opens a home tab. An http/https link in the launch intent is then
        // opened as a second, active tab.
        createTab(null, true)

        // 接收系统 Intent —— 打开 http/https 链接
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); handleIntent(intent) }

    /**
     * Only http and https data URIs open a tab. Other schemes, or an intent with no data, are
     * ignored.
     */
    private fun handleIntent(intent: Intent?) {
        val data = intent?.data ?: return
        val s = data.scheme ?: return
        if (s == "http" || s == "https") createTab(data.toString(), true)
    }

    override fun onDestroy() {
        // Stops the one-second clock loop and any pending service hint before the web views are
        // destroyed.
        uiHandler.removeCallbacksAndMessages(null)  // 停掉时钟等待办
        for (t in tabs) t.webView?.destroy()
        super.onDestroy()
    }

    // ─────────────────── 工具栏事件 ───────────────────
    private fun wireToolbar() {
        btnBack.setOnClickListener { activeTab()?.webView?.goBack() }
        btnForward.setOnClickListener { activeTab()?.webView?.goForward() }
        // The button has three roles: redraw the home page, stop a load in progress, or reload.
        // The loading flag is kept up to date by onPageStarted and onPageFinished.
        btnReload.setOnClickListener {
            val t = activeTab() ?: return@setOnClickListener
            if (t.isNewtab) renderNewtab()
            else if (t.loading) t.webView?.stopLoading()
            else t.webView?.reload()
        }
        btnHome.setOnClickListener { navigateActive(NEWTAB) }
        btnStar.setOnClickListener { toggleBookmark() }
        findViewById<ImageButton>(R.id.btnShot).setOnClickListener { takeScreenshot() }
        findViewById<ImageButton>(R.id.btnMenu).setOnClickListener { showMenu() }
        // Only the GO and SEARCH IME actions navigate. Returning false for other actions leaves
        // them to the default handling.
        address.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEARCH) {
                navigateActive(address.text.toString()); address.clearFocus(); hideKeyboard(); true
            } else false
        }
    }

    private fun showMenu() {
        val pm = PopupMenu(this, findViewById(R.id.btnMenu))
        pm.menu.add(0, 1, 0, "＋ 新标签页")
        pm.menu.add(0, 2, 0, "☆ 书签管理")
        pm.menu.add(0, 5, 0, "🌱 服务管理")
        // The item ids 1 to 5 are what the when block below dispatches on. The display order
        // differs from the id order.
        pm.menu.add(0, 3, 0, "⚙ 搜索引擎: " + ENGINE_NAMES[engine])
        pm.menu.add(0, 4, 0, "ℹ 关于一达浏览器")
        pm.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                1 -> createTab(null, true)
                2 -> showBookmarks()
                3 -> chooseEngine()
                4 -> showAbout()
                5 -> showServices()
            }
            true
        }
        pm.show()
    }

    private fun chooseEngine() {
        // When the stored engine id is not in ENGINES, indexOf returns -1 and the dialog opens
        // with nothing preselected. Picking an item saves it at once and closes the dialog.
        val names = ENGINE_NAMES.values.toTypedArray()
        val keys = ENGINES.keys.toList()
        AlertDialog.Builder(this).setTitle("默认搜索引擎")
            .setSingleChoiceItems(names, keys.indexOf(engine)) { d, w ->
                engine = keys[w]; prefs.edit().putString(KEY_ENGINE, engine).apply(); d.dismiss()
            }.show()
    }

    private fun showAbout() {
        // Pulls the version digits after "Chrome/" out of the default user agent. A missing match
        // or any exception shows "?".
        val v = runCatching {
            Regex("Chrome/([\\d.]+)").find(WebSettings.getDefaultUserAgent(this))?.groupValues?.get(1) ?: "?"
        }.getOrDefault("?")
        AlertDialog.Builder(this)
            .setTitle("🌾 一达浏览器")
            .setMessage("属于一达的浏览器 —— 农业是根,生活是田\n\n版本: v1.1.0\n内核: Chromium WebView $v\n主页: 一达专属新标签页")
            .setPositiveButton("知道了", null).show()
    }

    // ─────────────────── 书签 ───────────────────
    private fun showBookmarks() {
        // Each label is built from the bookmark at the same index, so a list position w maps
        // directly to bookmarks index w for both click and long-click.
        val names = (0 until bookmarks.length()).map {
            val o = bookmarks.getJSONObject(it); o.optString("icon", "⭐") + " " + o.optString("name")
        }
        // The dialog is skipped altogether when there are no bookmarks.
        if (names.isEmpty()) { Toast.makeText(this, "暂无书签", Toast.LENGTH_SHORT).show(); return }
        val dialog = AlertDialog.Builder(this).setTitle("书签(长按删除)")
            .setItems(names.toTypedArray()) { _, w -> createTab(bookmarks.getJSONObject(w).optString("url"), true) }
            .create()
        dialog.show()
        // The list view exists only after show(), so the long-click listener is attached here.
        // Returning true consumes the event so the normal click does not also open the bookmark.
        // The dialog is dismissed because its labels are now stale.
        dialog.listView?.setOnItemLongClickListener { _, _, pos, _ ->
            bookmarks.remove(pos); saveBookmarks(); dialog.dismiss()
            Toast.makeText(this, "已删除书签", Toast.LENGTH_SHORT).show(); true
        }
    }

    private fun toggleBookmark() {
        val t = activeTab() ?: return
        // Home tabs and tabs with no URL yet cannot be bookmarked.
        if (t.isNewtab || t.url.isEmpty()) return
        // Matching is an exact string comparison on url. The first match is removed and the method
        // returns, so a second press on the same page toggles the bookmark off.
        for (i in 0 until bookmarks.length()) {
            if (bookmarks.getJSONObject(i).optString("url") == t.url) {
                bookmarks.remove(i); saveBookmarks(); updateStar()
                Toast.makeText(this, "已取消收藏", Toast.LENGTH_SHORT).show(); return
            }
        }
        // A new bookmark takes the tab's current title, which onPageFinished updated, and is
        // appended at the end. It therefore appears on the home grid only while it is among the
        // first eight.
        bookmarks.put(JSONObject().put("name", t.title).put("url", t.url).put("icon", "⭐"))
        saveBookmarks(); updateStar(); Toast.makeText(this, "已收藏", Toast.LENGTH_SHORT).show()
    }

    /**
     * Used only when no bookmarks key has ever been saved. Each Triple becomes a name, url and
     * icon object.
     */
    private fun defaultBookmarks(): JSONArray = JSONArray().apply {
        listOf(
            Triple("伊大淘好物", "http://192.168.1.23:8092", "🛒"),
            Triple("禾搜搜索", "http://127.0.0.1:8000", "🔍"),
            Triple("麦搜", "http://127.0.0.1:7700", "🔎"),
            Triple("外贸全球站", "http://192.168.1.23:8091", "🌐"),
            Triple("蜘蛛池", "http://127.0.0.1:8093", "🕷️"),
            Triple("麦码", "http://127.0.0.1:7800", "🔳"),
            Triple("禾田 IM", "http://192.168.1.23:8090", "💬"),
            Triple("管伊佳 ERP", "http://127.0.0.1:3000", "📦"),
            Triple("ComfyUI", "http://127.0.0.1:8188", "🎨"),
            Triple("慢慢买", "https://www.manmanbuy.com", "💰"),
        ).forEach { (n, u, ic) -> put(JSONObject().put("name", n).put("url", u).put("icon", ic)) }
    }
    private fun saveBookmarks() { prefs.edit().putString(KEY_BOOKMARKS, bookmarks.toString()).apply() }
    private fun saveServices() {
        val sa = JSONArray()
        for (s in servicesList) sa.put(JSONObject().put("name", s.name).put("url", s.url))
        prefs.edit().putString(KEY_SERVICES, sa.toString()).apply()
    }
    /**
     * Replaces the list in memory, saves it, and rebuilds the home page so the services section
     * reflects the defaults at once.
     */
    private fun resetServices() {
        servicesList.clear(); servicesList.addAll(DEFAULT_SERVICES)
        saveServices(); renderNewtab()
        Toast.makeText(this, "已恢复默认服务清单", Toast.LENGTH_SHORT).show()
    }

    // ── 服务管理(列表 + 添加弹窗 + 长按删除) ──
    private fun showServices() {
        val names = servicesList.map { "${it.name} (${it.url})" }
        val builder = AlertDialog.Builder(this).setTitle("🌱 服务管理(长按删除)")
        // An empty list shows one placeholder row. Its click is ignored by the names.isNotEmpty()
        // check, and no long-click listener is attached for it.
        builder.setItems(if (names.isEmpty()) arrayOf("(空清单,点「添加」配置)") else names.toTypedArray()) { _, w ->
            if (names.isNotEmpty()) createTab(servicesList[w].url, true)
        }
        val dialog = builder
            .setPositiveButton("添加") { _, _ -> addServiceDialog() }
            .setNegativeButton("恢复默认") { _, _ -> resetServices() }
            .setNeutralButton("关闭", null)
            .create()
        dialog.show()
        // Deleting saves the list, closes the now-stale dialog and re-renders the home page.
        // Position pos lines up with servicesList because names was mapped from it in order.
        dialog.listView?.let { lv ->
            if (names.isNotEmpty()) lv.setOnItemLongClickListener { _, _, pos, _ ->
                servicesList.removeAt(pos); saveServices(); dialog.dismiss(); renderNewtab()
                Toast.makeText(this, "已删除服务", Toast.LENGTH_SHORT).show(); true
            }
        }
    }
    private fun addServiceDialog() {
        val pad = dp(16)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, dp(8), pad, 0)
        }
        val nameEt = EditText(this).apply { hint = "名称(如:我的服务)" }; layout.addView(nameEt)
        val urlEt = EditText(this).apply {
            hint = "地址(如:http://192.168.1.23:8092)"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
        }
        layout.addView(urlEt, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(8) })
        AlertDialog.Builder(this).setTitle("添加服务").setView(layout)
            .setPositiveButton("保存") { _, _ ->
                val name = nameEt.text.toString().trim()
                val url = urlEt.text.toString().trim()
                if (url.isEmpty()) { Toast.makeText(this, "地址不能为空", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                // A blank name falls back to the URL. The URL is only checked for being non-empty,
                // and probing it later turns any parse error into an offline state.
                servicesList.add(ServiceInfo(name.ifEmpty { url }, url))
                saveServices(); renderNewtab()
                Toast.makeText(this, "已添加服务", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null).show()
    }

    // ─────────────────── 地址智能解析 ───────────────────
    private fun resolveInput(input: String): String {
        // Turns the address-bar text into a URL by trying rules in order, and the first match
        // wins. Blank input returns "" and navigateActive then does nothing.
        val s = input.trim()
        if (s.isEmpty()) return ""
        // A known scheme prefix, in any letter case, is passed through untouched. This also covers
        // the home sentinel.
        if (Regex("^(https?|file|about|yida|chrome|intent):", RegexOption.IGNORE_CASE).containsMatchIn(s)) return s
        if (Regex("^localhost(:\\d+)?(/.*)?$", RegexOption.IGNORE_CASE).matches(s)) return "http://$s"
        // Four dot-separated groups of one to three digits, with an optional port and path, also
        // get http.
        if (Regex("^(\\d{1,3}\\.){3}\\d{1,3}(:\\d+)?(/.*)?$").matches(s)) return "http://$s"
        if (Regex("^[\\w-]+(\\.[\\w-]+)+(:\\d+)?(/.*)?$").matches(s) && s.contains(".")) return "https://$s"
        // Everything else is a search. "hello world" is encoded to "hello%20world" and put into
        // the chosen template at %s, and an unknown engine id uses the "baidu" template.
        return String.format(Locale.ROOT, ENGINES[engine] ?: ENGINES["baidu"]!!, Uri.encode(s))
    }

    // ─────────────────── 标签管理 ───────────────────
    private fun activeTab(): Tab? = tabs.firstOrNull { it.id == activeTabId }

    fun createTab(url: String?, activate: Boolean): Tab {
        // 满 6 个时先关掉最早的一个非活动标签
        if (tabs.size >= MAX_TABS) {
            // If every tab were active, which cannot happen with more than one tab, nothing is
            // closed. For example, with ids 1 to 6 and id 3 active, id 1 is closed and id 7 is
            // added, so the count stays at 6.
            val victim = tabs.firstOrNull { it.id != activeTabId }
            if (victim != null) closeTab(victim.id, false)
        }
        // The id is taken before the tab is added, so the id counter grows even when an earlier
        // tab was evicted.
        val t = Tab(nextTabId++)
        // A null URL or the sentinel both produce a home tab, whose url is set to the sentinel so
        // that updateStar and toggleBookmark can recognise it.
        t.isNewtab = (url == null || url == NEWTAB)
        t.url = if (t.isNewtab) NEWTAB else url!!
        tabs.add(t)
        // Only real URLs get a WebView at creation time, and it starts loading before it is
        // attached to the container.
        if (!t.isNewtab) t.webView = createWebView(t).apply { loadUrl(t.url) }
        // Background tabs only refresh the strip, so the current page and address bar stay as they
        // are.
        if (activate) activateTab(t.id) else renderTabStrip()
        return t
    }

    /**
     * Every WebView's callbacks write into the Tab passed here, so background pages keep their own
     * title, url and loading state up to date.
     */
    fun createWebView(tab: Tab): WebView {
        val wv = WebView(this)
        wv.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            loadsImagesAutomatically = true
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            userAgentString = WebSettings.getDefaultUserAgent(this@MainActivity) + " YidaBrowser/1.0"
        }
        wv.webViewClient = object : WebViewClient() {
            // Returning false keeps http, https and file navigation inside this WebView.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                url ?: return false
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) return false
                // Other schemes are handed to the system as a VIEW intent. A failure to start one
                // is swallowed, and true is still returned so the WebView does not try the URL
                // itself.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
                return true
            }
            // Updates the tab's state and then rebuilds the strip and toolbar. syncChrome reads
            // only the active tab, so a background page changes only its own strip cell.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                tab.loading = true; tab.url = url ?: ""
                renderTabStrip(); syncChrome()
            }
            // Keeps the previous title when the view has none.
            override fun onPageFinished(view: WebView?, url: String?) {
                tab.loading = false
                tab.title = view?.title ?: tab.title
                tab.url = url ?: ""
                renderTabStrip(); syncChrome()
            }
        }
        wv.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (tab.id == activeTabId) btnReload.setImageResource(R.drawable.ic_reload)
            }
            // Handles page requests to open a new window, where the page supplies a message whose
            // transport must receive the new WebView.
            override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                // 页面 window.open / target=_blank → 新开标签
                val nt = createTab(NEWTAB, true)
                val newWv = createWebView(nt)
                // Turns the home-page placeholder into a web tab with an empty URL until the
                // popup's first page starts.
                nt.webView = newWv; nt.isNewtab = false; nt.url = ""; nt.title = "新标签页"
                // The new WebView has to be placed in the transport before sendToTarget, so the
                // opener's pending window is connected to it.
                val transport = resultMsg?.obj as? WebView.WebViewTransport
                transport?.webView = newWv
                resultMsg?.sendToTarget()
                // Activating again swaps the container from the home view to the new WebView now
                // that the tab has one.
                activateTab(nt.id)
                return true
            }
        }
        // Hands downloads to the system DownloadManager. The file is saved in the public Downloads
        // folder under a name guessed from the URL, Content-Disposition and MIME type. Any
        // exception, such as a bad URI, is reported in a toast.
        wv.setDownloadListener { url, ua, disposition, mime, _ ->
            try {
                val req = DownloadManager.Request(Uri.parse(url)).setMimeType(mime)
                    .addRequestHeader("User-Agent", ua ?: "")
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        URLUtil.guessFileName(url, disposition, mime))
                // Copies this WebView's cookies for the URL into the request, so downloads that
                // need the page's session still work.
                CookieManager.getInstance().getCookie(url)?.let { req.addRequestHeader("Cookie", it) }
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(req)
                Toast.makeText(this, "开始下载", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) { Toast.makeText(this, "下载失败: ${e.message}", Toast.LENGTH_SHORT).show() }
        }
        return wv
    }

    /**
     * The container is emptied before the new content is added, so at most one tab view is ever
     * attached. An unknown id leaves the container empty and returns before the strip and toolbar
     * are refreshed.
     */
    fun activateTab(id: Int) {
        activeTabId = id
        webContainer.removeAllViews()
        val t = activeTab() ?: return
        if (t.isNewtab) {
            // initNewtab runs on the first activation of any home tab, because the home view is
            // inflated in onCreate but gets its listeners and clock only here.
            if (!newtabInited) { initNewtab(); newtabInited = true }
            webContainer.addView(newtabView)
            renderNewtab()
        } else if (t.webView != null) {
            val wv = t.webView!!
            webContainer.addView(wv)
            // Resumes the WebView, which may have been paused while detached.
            wv.onResume()
        }
        renderTabStrip()
        syncChrome()
        scrollTabIntoView(id)
    }

    /**
     * An unknown id does nothing. Closing the last tab immediately opens a fresh home tab, so the
     * list is never left empty, and in that case the close toast is skipped.
     */
    private fun closeTab(id: Int, showInfo: Boolean) {
        val idx = tabs.indexOfFirst { it.id == id }
        if (idx < 0) return
        val t = tabs.removeAt(idx)
        t.webView?.let { webContainer.removeView(it); it.destroy() }
        if (tabs.isEmpty()) { createTab(null, true); return }
        if (activeTabId == id) {
            // Clears the selection before choosing a successor so that the closed id is not
            // treated as active.
            activeTabId = -1
            // Selects the tab that took the closed tab's index, or the last tab when the closed
            // one was last. With tabs [A,B,C], closing B (index 1) selects C, and then closing C
            // (index 1) selects A.
            activateTab(tabs[minOf(idx, tabs.size - 1)].id)
        } else renderTabStrip()
        if (showInfo) Toast.makeText(this, "已关闭标签页", Toast.LENGTH_SHORT).show()
    }

    /**
     * Navigates the active tab only. Empty resolved input is ignored.
     */
    private fun navigateActive(input: String) {
        val t = activeTab() ?: return
        val url = resolveInput(input)
        if (url.isEmpty()) return
        // Going home activates first, which detaches the WebView from the container, and only then
        // destroys it and drops the reference.
        if (url == NEWTAB) { t.isNewtab = true; t.url = NEWTAB; t.title = "新标签页"; activateTab(t.id); t.webView?.destroy(); t.webView = null; return }
        // A home tab gets its WebView here and is activated before loading, so the view is
        // attached when the first page starts.
        if (t.isNewtab) {
            t.isNewtab = false
            t.webView = createWebView(t)
            t.url = url
            // 先激活再加载
            activateTab(t.id)
            t.webView?.loadUrl(url)
        } else {
            t.webView?.loadUrl(url)
        }
    }

    // ─────────────────── 标签条 ───────────────────
    private fun renderTabStrip() {
        // Rebuilds every cell from scratch on each call. Each click and close listener captures a
        // fixed tab id, not a list position.
        tabStrip.removeAllViews()
        for (t in tabs) {
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(10), 0, dp(4), 0)
                background = getDrawable(if (t.id == activeTabId) R.drawable.bg_tab_active else R.drawable.bg_tab)
                // The cell's background marks whichever tab was active when the strip was last
                // rebuilt.
                setOnClickListener { activateTab(t.id) }
            }
            val dot = TextView(this).apply {
                text = if (t.isNewtab) "🌾" else "🌐"; textSize = 13f
            }
            cell.addView(dot, LinearLayout.LayoutParams(dp(20), dp(20)))
            val title = TextView(this).apply {
                text = t.title; textSize = 12f
                maxWidth = dp(90); isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
                setPadding(dp(4), 0, dp(4), 0)
            }
            cell.addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val close = TextView(this).apply {
                text = "✕"; textSize = 11f; gravity = Gravity.CENTER
                setPadding(dp(4), 0, dp(2), 0)
                setOnClickListener { closeTab(t.id, true) }
            }
            cell.addView(close, LinearLayout.LayoutParams(dp(24), dp(24)))
            val lp = LinearLayout.LayoutParams(WRAP_CONTENT, dp(36)).apply { marginEnd = dp(2) }
            tabStrip.addView(cell, lp)
        }
    }

    /**
     * Posted so the scroll runs after the strip has been rebuilt and laid out.
     */
    private fun scrollTabIntoView(id: Int) {
        tabScroll.post {
            val idx = tabs.indexOfFirst { it.id == id }
            // The offset assumes a fixed 110dp per cell instead of measuring cell widths. For
            // example, the third tab (index 2) scrolls to 220dp.
            if (idx >= 0) tabScroll.smoothScrollTo(idx * dp(110), 0)
        }
    }

    // ─────────────────── 地址栏/状态同步 ───────────────────
    private fun syncChrome() {
        // With no active tab, the address bar is cleared and both arrows are disabled.
        val t = activeTab() ?: run { address.setText(""); btnBack.isEnabled = false; btnForward.isEnabled = false; updateStar(); return }
        address.setText(if (t.isNewtab) "" else t.url)
        // Puts the cursor at the end of the URL so editing starts from the end.
        address.setSelection(address.text.length)
        btnBack.isEnabled = t.webView?.canGoBack() ?: false
        btnForward.isEnabled = t.webView?.canGoForward() ?: false
        updateStar()
    }

    /**
     * Exact URL match against every bookmark. With no active tab, the icon keeps its previous
     * state.
     */
    private fun updateStar() {
        val t = activeTab() ?: return
        var bookmarked = false
        for (i in 0 until bookmarks.length()) {
            if (bookmarks.getJSONObject(i).optString("url") == t.url) { bookmarked = true; break }
        }
        btnStar.setImageResource(if (bookmarked) R.drawable.ic_star_on else R.drawable.ic_star_off)
    }

    // ─────────────────── 页面截图 ───────────────────
    private fun takeScreenshot() {
        val t = activeTab() ?: return
        // A home tab captures the shared home view, while a web tab captures its own WebView.
        val view: View? = if (t.isNewtab) newtabView else t.webView
        // A zero width means the view has not been laid out yet, and creating the bitmap would
        // fail.
        if (view == null || view.width == 0) {
            Toast.makeText(this, "页面尚未渲染完成", Toast.LENGTH_SHORT).show(); return
        }
        // Draws only what the view renders at its current size, which is the visible area.
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        val name = "一达截图-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(Date())}.png"
        try {
            // From Android Q on, the image goes into MediaStore under Pictures/一达浏览器. Older
            // versions write the file directly into the public Pictures folder.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val cv = ContentValues().apply {
                    put(MediaStore.Images.Media.DISPLAY_NAME, name)
                    put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                    put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/一达浏览器")
                }
                // A failed insert makes the !! throw, and the catch below reports that as a failed
                // screenshot.
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)!!
                contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "一达浏览器")
                dir.mkdirs()
                FileOutputStream(File(dir, name)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            Toast.makeText(this, "📷 已保存: $name", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) { Toast.makeText(this, "截图失败: ${e.message}", Toast.LENGTH_SHORT).show() }
    }

    // ─────────────────── 新标签页 ───────────────────
    private fun initNewtab() {
        // The home search field navigates on any editor action, not only GO or SEARCH.
        newtabView.findViewById<Button>(R.id.ntSearchBtn).setOnClickListener { searchFromNewtab() }
        newtabView.findViewById<EditText>(R.id.ntSearch).setOnEditorActionListener { _, _, _ -> searchFromNewtab(); true }
        // Called once because of newtabInited, so there is only ever one clock loop.
        startClock()
        renderNewtab()
    }
    private fun searchFromNewtab() {
        val q = newtabView.findViewById<EditText>(R.id.ntSearch).text.toString()
        if (q.isNotEmpty()) navigateActive(q)
    }
    private fun startClock() {
        val clock = newtabView.findViewById<TextView>(R.id.ntClock)
        val date = newtabView.findViewById<TextView>(R.id.ntDate)
        // The runnable posts itself again every 1000 ms to update the time and date. It keeps
        // running until onDestroy clears uiHandler.
        uiHandler.post(object : Runnable {
            override fun run() {
                val now = Date()
                clock.text = SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(now)
                date.text = SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(now)
                uiHandler.postDelayed(this, 1000)
            }
        })
    }

    /**
     * Rebuilds the home page's bookmark grid, services list and footer from current state. Every
     * bookmark or service edit calls it, as do activation and reload of a home tab.
     */
    private fun renderNewtab() {
        val grid = newtabView.findViewById<GridLayout>(R.id.ntLinks)
        grid.removeAllViews()
        // Shows at most eight bookmarks. An empty list leaves the grid empty.
        val count = minOf(bookmarks.length(), 8)
        // Cells are a quarter of the screen width, in pixels.
        val cellW = resources.displayMetrics.widthPixels / 4
        for (i in 0 until count) {
            val bm = bookmarks.getJSONObject(i)
            val cell = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                setPadding(dp(4), dp(10), dp(4), dp(10))
                val ic = TextView(this@MainActivity).apply { text = bm.optString("icon", "⭐"); textSize = 24f }
                addView(ic)
                val label = TextView(this@MainActivity).apply {
                    text = bm.optString("name"); textSize = 11f
                    maxWidth = cellW - dp(8); isSingleLine = true; ellipsize = TextUtils.TruncateAt.END
                }
                addView(label)
                setOnClickListener { createTab(bm.optString("url"), true) }
            }
            val lp = GridLayout.LayoutParams().apply {
                width = cellW; height = WRAP_CONTENT
                // Places cell i in a 4-column grid. For example, i = 5 goes to column 1 of row 1.
                columnSpec = GridLayout.spec(i % 4); rowSpec = GridLayout.spec(i / 4)
            }
            grid.addView(cell, lp)
        }
        // ── 服务清单(来自「服务管理」,可增删),异步测速 ──
        val box = newtabView.findViewById<LinearLayout>(R.id.ntServices)
        val title = newtabView.findViewById<TextView>(R.id.ntSvcTitle)
        val hint = newtabView.findViewById<TextView>(R.id.ntSvcHint)
        box.removeAllViews()
        // 清单空 → 隐藏整个区块
        if (servicesList.isEmpty()) {
            // An empty services list hides the title, hint and list, and returns before any probe
            // or footer update.
            title.visibility = View.GONE; hint.visibility = View.GONE; box.visibility = View.GONE
            return
        }
        title.visibility = View.VISIBLE; box.visibility = View.VISIBLE
        // Shared by all probe callbacks and read by the delayed hint check, on the main thread
        // only.
        var anyUp = false
        for (svc in servicesList) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(14), dp(12), dp(14), dp(12))
                background = getDrawable(R.drawable.bg_service_item)
                setOnClickListener { createTab(svc.url, true) } // 点击打开服务
            }
            // The grey square stays until checkService colours it green or red.
            val dot = View(this).apply {
                setBackgroundColor(0xFFB0BEC5.toInt()) // 默认「检测中」——不先亮绿,等测速决定
            }
            row.addView(dot, LinearLayout.LayoutParams(dp(10), dp(10)).apply { marginEnd = dp(10) })
            row.addView(TextView(this).apply {
                text = svc.name; textSize = 13f; setTextColor(if (isNight()) 0xFFE5E7EB.toInt() else 0xFF1F2937.toInt())
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            val lat = TextView(this).apply {
                text = "检测中…"; textSize = 11f; setTextColor(0xFF9CA3AF.toInt())
            }
            row.addView(lat, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            box.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(8)) })
            // Starts one background probe per service row. The callback only marks anyUp and never
            // clears it.
            checkService(svc, dot, lat) { up -> if (up) anyUp = true } // 异步测速
        }
        // 3.5s 后:若没有一个可达 → 显示提示
        uiHandler.postDelayed({
            // After 3.5 s, the warning hint is shown if no probe has reported the service as up.
            // Otherwise it is hidden.
            if (!anyUp) {
                hint.text = "⚠ 这些服务全部不可达——清单多为局域网/本机地址(127.0.0.1 / 192.168.x.x),换设备使用时请到菜单→服务管理改成可达地址,或清空清单隐藏本区块。"
                hint.visibility = View.VISIBLE
            } else hint.visibility = View.GONE
        }, 3500)
        // 底部版本号
        val v = runCatching {
            // Same version extraction as showAbout, with "?" as the fallback.
            Regex("Chrome/([\\d.]+)").find(WebSettings.getDefaultUserAgent(this))?.groupValues?.get(1) ?: "?"
        }.getOrDefault("?")
        newtabView.findViewById<TextView>(R.id.ntFooter).text =
            "一达浏览器 v1.1.0 · 内核 Chromium WebView $v\n引擎: ${ENGINE_NAMES[engine]} · 长按书签可删除"
        // Keeps the toolbar star in step whenever the home page is redrawn.
        updateStar()
    }

    /**
     * True when the device's night UI mode is on, and used to pick the service name's text colour.
     */
    private fun isNight() = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

    /** 异步探测服务可达性 + 延迟 —— 响应即可达(含4xx),超时/拒绝为离线 */
    private fun checkService(svc: ServiceInfo, dot: View, lat: TextView, onResult: ((Boolean) -> Unit)? = null) {
        // Runs on a new thread so the blocking HTTP call stays off the main thread. Every view
        // change is posted back through uiHandler.
        Thread {
            val t0 = System.currentTimeMillis()
            var up = false
            try {
                val conn = URL(svc.url).openConnection() as HttpURLConnection
                conn.connectTimeout = 2500; conn.readTimeout = 2500
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = true
                // Reading responseCode is what opens the connection and waits for the reply,
                // within the 2.5 s connect and read timeouts.
                val code = conn.responseCode  // 拿到 HTTP 响应码 = 服务活着(含404这类)
                // Codes 200 to 499 count as up, because the server answered. 5xx codes and any
                // exception, such as a timeout, refused connection or bad URL, count as down.
                up = code in 200..499
                conn.disconnect()
            } catch (e: Exception) { up = false }
            // The measured time covers connecting and waiting for the response code. For example,
            // starting at t0 = 1000 and ending at 1042 shows "42ms".
            val ms = System.currentTimeMillis() - t0
            // The callback runs on the main thread, which is why renderNewtab can update anyUp
            // without any locking.
            uiHandler.post {
                dot.setBackgroundColor(getColor(if (up) R.color.up_green else R.color.down_red))
                lat.text = if (up) "${ms}ms" else "离线"
                onResult?.invoke(up)
            }
        }.start()
    }

    // ─────────────────── 返回键 & 工具 ───────────────────
    override fun onBackPressed() {
        // The back key works through these steps in order: leave address editing, go back in page
        // history, close this tab when others remain, and finally the default action. With no
        // active tab it does nothing.
        val t = activeTab() ?: return
        if (address.hasFocus()) { address.clearFocus(); syncChrome(); return }
        // Home tabs skip the history step because they have no WebView.
        if (!t.isNewtab && t.webView?.canGoBack() == true) { t.webView!!.goBack(); return }
        if (tabs.size > 1) { closeTab(t.id, false); return }
        super.onBackPressed()
    }

    /**
     * Converts dp to pixels and drops the fraction. For example, at density 2.75, dp(10) gives 27.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(address.windowToken, 0)
    }
}
