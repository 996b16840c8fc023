package org.dalnevio.commonpass.android

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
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
class AppDriver(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity get() = controller.get()

    /** The window views on screen, the activity's first, dialogs after it (top-most last). */
    @Suppress("UNCHECKED_CAST")
    fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filter { it.isShown }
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
            val now = texts().joinToString("\n") + roots().size
            if (now != last) { last = now; quietSince = System.currentTimeMillis() }
            else if (System.currentTimeMillis() - quietSince > quietMillis) break
        }
    }

    /** The texts a person sees, window by window. */
    fun texts(): List<String> = roots().flatMap { root -> visible(root).mapNotNull { v ->
        (v as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: (v as? Toolbar)?.title?.toString()?.takeIf { it.isNotEmpty() } } }

    fun screenText(): String = texts().joinToString("\n")

    private fun visible(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())

    /** A view on screen by its id name, or else by its text; dialogs are searched first. */
    fun find(key: String): View? {
        val id = activity.resources.getIdentifier(key, "id", activity.packageName)
        val all = roots().reversed().flatMap { visible(it) }
        return all.firstOrNull { id != 0 && it.id == id }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.trim().equals(key, true) }
            ?: all.firstOrNull { (it as? TextView)?.text?.toString()?.contains(key, true) == true }
    }

    private fun need(key: String) = find(key) ?: error("nothing on screen named \"$key\":\n${screenText()}")

    fun tap(key: String) {
        var view: View? = need(key)
        while (view != null && !view.isClickable) view = view.parent as? View
        (view ?: need(key)).performClick()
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

    /** An item of the toolbar's menu, chosen as from the overflow. */
    fun menu(key: String) {
        val id = activity.resources.getIdentifier(key, "id", activity.packageName)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val item = (0 until toolbar.menu.size()).map { toolbar.menu.getItem(it) }
            .firstOrNull { it.itemId == id || it.title?.toString().equals(key, true) } ?: error("no menu item $key")
        activity.onOptionsItemSelected(item)
        settle()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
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
        val policies = Regex("""data-policy='([^']*)'""").findAll(page).map { it.groupValues[1] }.toList()
        val bridge = shadowOf(webView).getJavascriptInterface("WebViewListener")
        bridge.javaClass.getMethod("onPolicy", String::class.java).invoke(bridge, policies[index].replace("&#39;", "'"))
        settle()
    }

    /** The file picker: answers the app's open-document request with a content URI of [file]. */
    fun pick(file: File) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("the app asked for no file")
        val uri = Uri.parse("content://org.dalnevio.commonpass.picker/" + file.name)
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** The permission dialog: grants or refuses what the app asked for last. */
    fun permission(grant: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app asked for no permission")
        if (grant) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 })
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
            "menu" -> menu(arg)
            "back" -> back()
            "browser" -> browser()
            "link" -> link(arg)
            "policy" -> pagePolicy(arg.toIntOrNull() ?: 0)
            "pick" -> pick(File(arg))
            "grant" -> permission(true)
            "deny" -> permission(false)
            "intent" -> println("intent: " + startedIntent()?.let { "${it.action} ${it.data ?: ""} ${it.extras?.keySet() ?: ""}" })
            "wait" -> settle(arg.toLong(), arg.toLong())
            else -> error("unknown step $step")
        }
    }
}
