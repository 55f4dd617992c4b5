/*
 * Keeps inserted media rows only in memory, as files under external storage.
 */
package com.galmera.browser.stubs

// 替身:手机系统的媒体库(authority "media")。只做 takeScreenshot 用到的:
// insert 按文件名与相对路径记下目标文件并返回行 URI;openFile 在外部存储的相对路径下打开真实文件供写入。
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStub : ContentProvider() {
    private val rows = HashMap<Long, File>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val v = values ?: return null
        val dir = File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "")
        val id = rows.size + 1L
        rows[id] = File(dir, v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val f = rows[ContentUris.parseId(uri)] ?: return null
        f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Query gives null and delete does nothing, unlike the real media store.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
