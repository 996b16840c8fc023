package org.dalnevio.commonpass.android

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import org.dalnevio.commonpass.android.fragment.labselect.qr.ScannerFragment
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowContentResolver
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The host's and the user's part of a run under Robolectric, and nothing of the app's: it taps,
 * types and swipes on the views on screen, answers the browser, the file picker, the camera and
 * the data services page's script as those would, lets the main looper settle, reads the texts
 * on screen and draws the window into a PNG.
 */
class AppDriver(var controller: ActivityController<MainActivity>) {
    companion object {
        const val PICKER = "org.dalnevio.commonpass.picker"
    }

    val activity: MainActivity get() = controller.get()

    /** The window views on screen, the activity's first, dialogs after it (top-most last). */
    @Suppress("UNCHECKED_CAST")
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        // A dialog shown before the activity's window was added still stands above it.
        return views.filter { it.isShown }.sortedBy { it != activity.window.decorView }
    }

    /** Runs the main looper and gives background work time, until the screen stays the same. */
    fun settle(maxMillis: Long = 20000, quietMillis: Long = 1500) {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + maxMillis
        var last = ""
        var quietSince = System.currentTimeMillis()
        while (System.currentTimeMillis() < end) {
            looper.idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
            // digits left out: a countdown on screen never stands still
            val now = texts().joinToString("\n").filterNot { it.isDigit() } + roots().size
            if (now != last) { last = now; quietSince = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - quietSince > quietMillis) break
        }
    }

    /** Settles until [text] is on screen, as a person waits for a slow answer. */
    fun waitFor(text: String, maxMillis: Long = 30000): String {
        val end = System.currentTimeMillis() + maxMillis
        while (text !in screenText() && System.currentTimeMillis() < end) settle(2000, 300)
        return screenText()
    }

    /** The texts a person sees, window by window. */
    fun texts(): List<String> = roots().flatMap { root -> visible(root).mapNotNull { v ->
        (v as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: (v as? Toolbar)?.title?.toString()?.takeIf { it.isNotEmpty() } } }

    fun screenText(): String = texts().joinToString("\n")

    private fun visible(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())

    /** The views a finger can reach: the top window's, a dialog's while one shows. */
    private fun reachable(): List<View> = roots().takeLast(1).flatMap { visible(it) }

    /** A view on screen by its id name, or else by its text, in the top window. */
    fun find(key: String): View? {
        val id = activity.resources.getIdentifier(key, "id", activity.packageName)
        val all = reachable()
        return all.firstOrNull { id != 0 && it.id == id }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.trim().equals(key, true) }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.contains(key, true) == true }
    }

    private fun need(key: String) = find(key) ?: error("nothing on screen named \"$key\":\n${screenText()}")

    /** A link inside a text on screen: the clickable span whose text is [key]. */
    private fun linkSpan(key: String): Pair<TextView, ClickableSpan>? =
        reachable().filterIsInstance<TextView>().firstNotNullOfOrNull { v ->
            (v.text as? Spanned)?.let { t -> t.getSpans(0, t.length, ClickableSpan::class.java)
                .firstOrNull { t.substring(t.getSpanStart(it), t.getSpanEnd(it)).equals(key, true) }?.let { v to it } } }

    fun tap(key: String) {
        // Not a view's id but a link's text: the finger lands on the link inside its text.
        if (activity.resources.getIdentifier(key, "id", activity.packageName) == 0) {
            linkSpan(key)?.let { (view, span) -> span.onClick(view); settle(); return }
        }
        // Scrolled into sight, then touched at its centre through its window: the touch goes to
        // whatever takes it there, as a finger's does, and a disabled view takes it without a click.
        val view = need(key)
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        settle()
    }

    /** Types into a text box, or into the boxes inside a view one character each. */
    fun type(key: String, text: String) {
        val view = need(key)
        if (view is EditText) view.setText(text)
        else visible(view).filterIsInstance<EditText>().zip(text.toList()).forEach { (box, c) -> box.setText(c.toString()) }
        settle()
    }

    /** Swipes a view from its right edge to its left edge, as a finger would. */
    fun swipe(key: String) {
        val view = need(key)
        val t = SystemClock.uptimeMillis()
        val y = view.height / 2f
        val w = view.width.toFloat()
        val events = listOf(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0)) +
            (1..8).map { MotionEvent.obtain(t, t + it * 20L, MotionEvent.ACTION_MOVE, w * (0.9f - it * 0.1f), y, 0) } +
            MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, w * 0.1f, y, 0)
        events.forEach { view.dispatchTouchEvent(it) }
        settle()
    }

    /** The toolbar on screen: a screen may show its own in place of the activity's. */
    private fun toolbarOnScreen(): Toolbar =
        roots().flatMap { visible(it) }.filterIsInstance<Toolbar>().lastOrNull() ?: error("no toolbar on screen")

    /** The titles of the toolbar menu's items, as the overflow lists them. */
    fun menuTitles(): List<String> = toolbarOnScreen().menu.let { m ->
        (0 until m.size()).map { m.getItem(it) }.filter { it.isVisible }.map { it.title.toString() } }

    /** An item of the toolbar's menu, chosen as from the overflow. */
    fun menu(key: String) {
        val id = activity.resources.getIdentifier(key, "id", activity.packageName)
        val toolbar = toolbarOnScreen()
        val item = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }
            .firstOrNull { it.itemId == id || it.title?.toString().equals(key, true) } ?: error("no menu item $key")
        toolbar.menu.performIdentifierAction(item.itemId, 0)
        settle()
    }

    /** The app closed and started again from the launcher, its data kept. */
    fun restart() {
        val windows = roots()
        controller.pause().stop().destroy()
        // A device removes a destroyed activity's windows, its dialogs among them.
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val remove = global.getMethod("removeView", View::class.java, Boolean::class.java)
        windows.filter { it.isAttachedToWindow }.forEach { remove.invoke(instance, it, true) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
    }

    /** Back goes to the top window first: a dialog that can be cancelled closes. */
    fun back() {
        val top = roots().last()
        if (top == activity.window.decorView) activity.onBackPressedDispatcher.onBackPressed()
        else listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
        settle()
    }

    /** An intent the app sent to another app (browser, e-mail, settings, store). */
    fun startedIntent(): Intent? = shadowOf(activity).nextStartedActivity

    /**
     * The browser: opens the URL the app launched, and hands the page's redirect back to the app
     * as an incoming link, as a browser does with an app link.
     */
    fun browser() {
        val intent = startedIntent() ?: error("the app opened no browser")
        val connection = URL(intent.data.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val location = connection.getHeaderField("Location") ?: error("no redirect from ${intent.data}")
        link(location)
    }

    /** A link opened from outside, delivered to the running activity. */
    fun link(uri: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        settle()
    }

    /**
     * The data services page's script, which WebView does not run here: loads the page, takes the
     * policy it offers at [index], and calls the page bridge with it as the script would.
     */
    fun pagePolicy(index: Int) {
        val webView = roots().flatMap { visible(it) }.filterIsInstance<WebView>().first()
        val page = URL(shadowOf(webView).lastLoadedUrl).readText()
        val list = Regex("""<script id="policies" type="application/json">(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
            .find(page)?.groupValues?.get(1) ?: error("the page offers no policy:\n$page")
        val policy = Json.parseToJsonElement(list).jsonArray[index].toString()
        val bridge = shadowOf(webView).getJavascriptInterface("WebViewListener")
        bridge.javaClass.getMethod("onPolicy", String::class.java).invoke(bridge, policy)
        settle()
    }

    /**
     * The file picker: answers the app's open-document request with a content URI of [file], served
     * as a document provider would (its type from the name, a stream or a file descriptor).
     */
    fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("the app asked for no file")
        val uri = Uri.parse("content://$PICKER/" + file.name)
        ShadowContentResolver.registerProviderInternal(PICKER, PickedDocuments(file).apply {
            attachInfo(activity, ProviderInfo().also { it.authority = PICKER; it.exported = true })
        })
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** The picker's document provider, holding the one file picked. */
    private class PickedDocuments(val file: File) : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri): String =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "application/octet-stream"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * The camera: shows it [file]'s picture, so that the app's open camera delivers one preview
     * frame of it (NV21 at the preview size, the picture fitted in on white), as the sensor would.
     */
    fun camera(file: File) {
        val camera = fragments(activity.supportFragmentManager).filterIsInstance<ScannerFragment>()
            .firstNotNullOfOrNull { it.camera } ?: error("no camera is open:\n${screenText()}")
        val size = camera.parameters.previewSize
        val picture = file.inputStream().use { BitmapFactory.decodeStream(it) } ?: error("no picture in $file")
        val frame = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
        // Held so that the picture fills the frame at most, never enlarged past its own pixels.
        val scale = minOf(1f, size.width.toFloat() / picture.width, size.height.toFloat() / picture.height)
        val w = (picture.width * scale).toInt()
        val h = (picture.height * scale).toInt()
        Canvas(frame).apply {
            drawColor(Color.WHITE)
            val left = (size.width - w) / 2
            val top = (size.height - h) / 2
            drawBitmap(picture, null, Rect(left, top, left + w, top + h), Paint(Paint.FILTER_BITMAP_FLAG))
        }
        val pixels = IntArray(size.width * size.height)
        frame.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height)
        val nv21 = ByteArray(pixels.size * 3 / 2) { 128.toByte() }
        pixels.forEachIndexed { i, p ->
            nv21[i] = ((Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000).toByte()
        }
        shadowOf(camera).invokePreviewCallback(nv21)
        settle()
    }

    private fun fragments(manager: FragmentManager): List<Fragment> =
        manager.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }

    /** The permission dialog: grants or refuses what the app asked for last. */
    fun permission(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app asked for no permission")
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        // Answered the way the system's dialog answers, so that the activity takes further requests.
        val answer = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
        settle()
    }

    /** The window and its dialogs drawn into one PNG. */
    fun screenshot(file: File) {
        val decor = activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        roots().forEach { root ->
            canvas.save()
            if (root != decor) {
                canvas.drawColor(0x66000000)
                canvas.translate((bitmap.width - root.width) / 2f, (bitmap.height - root.height) / 2f)
            }
            root.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** One step of a run, as the start command takes them: name:argument. */
    fun step(step: String) {
        val name = step.substringBefore(':')
        val arg = step.substringAfter(':', "")
        when (name) {
            "tap" -> tap(arg)
            "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
            "swipe" -> swipe(arg)
            "menu" -> { println("menu: " + menuTitles().joinToString(" | ")); menu(arg) }
            "back" -> back()
            "restart" -> restart()
            "browser" -> browser()
            "link" -> link(arg)
            "policy" -> pagePolicy(arg.toIntOrNull() ?: 0)
            "pick" -> pick(File(arg))
            "camera" -> camera(File(arg))
            "card" -> HealthCards.save(arg.substringBefore('='), File(arg.substringAfter('=')))
            "qr" -> HealthCards.png(HealthCards.qr(arg.substringAfter('=')), File(arg.substringBefore('=')))
            "grant" -> permission(true)
            "deny" -> permission(false)
            "intent" -> println("intent: " + startedIntent()?.let { "${it.action} ${it.data ?: ""} ${it.extras?.keySet() ?: ""}" })
            "wait" -> settle(arg.toLong(), arg.toLong())
            else -> error("unknown step $step")
        }
    }
}
