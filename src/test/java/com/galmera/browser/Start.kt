/*
 * Saves one launch of the main screen as an image. The media provider is registered first, and the
 * intent is pinned to the activity class before it is built and set up.
 */
package com.galmera.browser

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import com.galmera.browser.stubs.MediaStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/** 启动:按清单的启动 Intent(或 -Dlink 给的 VIEW Intent)建出 MainActivity,跑几秒主循环,窗口存成 target/start.png */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        val link = System.getProperty("link")
        val intent = if (link.isNullOrEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        intent.setClassName("com.galmera.browser", "com.galmera.browser.MainActivity")
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Each pass sleeps one real second for background work, then advances the looper clock by
        // one second so timers run.
        repeat(5) { Thread.sleep(1000); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
        val root = activity.window.decorView
        // createBitmap throws if setup() left the decor view with zero width or height.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory, and outputStream fails if the target
        // folder is missing.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("已保存 target/start.png")
    }
}
