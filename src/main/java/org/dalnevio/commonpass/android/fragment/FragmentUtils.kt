/*
 * Fragment extension helpers for the status bar, the hosting activity's toolbar and several
 * centered dialogs. Each dialog helper inflates its layout against the parent of the fragment's
 * view without attaching it, gives it to a MaterialAlertDialogBuilder and centers the created
 * window. The loading and something-went-wrong dialogs are shown at once, cannot be closed by back
 * or an outside tap, and are returned so the caller can dismiss them. getSingleButtonDialog
 * returns an unshown dialog, which showSingleButtonDialog shows. The resource-id overload of
 * showPopupChoiceDialog resolves its strings and forwards to the String overload.
 */
package org.dalnevio.commonpass.android.fragment

import android.app.Dialog
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.dalnevio.commonpass.android.MainActivity
import org.dalnevio.commonpass.android.R
import org.dalnevio.commonpass.android.databinding.PopupChoiceDialogLayoutBinding

fun Fragment.updateStatusBarColor(@ColorInt backgroundColor: Int? = null) {
    // When no color is passed, the status bar falls back to the app's white.
    val color = backgroundColor ?: ContextCompat.getColor(requireContext(), R.color.CommonPassWhite)
    activity?.let { activity ->
        activity.window.apply {
            statusBarColor = color
            // OR-ing keeps the flags already set and adds the light status bar flag, which gives
            // dark icons that stay readable on the light background.
            decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
}

/**
 * The fragment must be hosted by MainActivity, because the unchecked cast throws for any other
 * host.
 */
fun Fragment.getActivityToolbar() = (activity as MainActivity).findViewById<MaterialToolbar>(R.id.toolbar)
fun Fragment.showLoadingDialog(message: String): Dialog {
  val builder = MaterialAlertDialogBuilder(requireContext())
  val layout = getViewForLayout(R.layout.loading_dialog_layout)
  layout.findViewById<TextView>(R.id.message_text_view).text = message
  builder.setView(layout)
  val dialog = builder.create()
  dialog.window?.setGravity(Gravity.CENTER)
  // With both calls, neither a tap outside nor the back key closes the loading dialog, so only the
  // caller's dismiss of the returned Dialog removes it.
  dialog.setCanceledOnTouchOutside(false)
  dialog.setCancelable(false)
  dialog.show()
  return dialog
}

fun Fragment.getSingleButtonDialog(
  message: String,
  titleString: String? = null,
  buttonString: String? = null,
  buttonListener: View.OnClickListener? = null,
  links: Array<Pair<String, View.OnClickListener>>? = null
): Dialog {
  val builder = MaterialAlertDialogBuilder(requireContext())
  val layout = getViewForLayout(R.layout.popup_dialog_layout)
  val title = layout.findViewById<TextView>(R.id.title_text_view)
  // The title starts hidden and is shown only when titleString is non-null, so the layout leaves
  // no empty title row.
  title.visibility = View.GONE
  titleString?.let {
    title.text = it
    title.visibility = View.VISIBLE
  }
  layout.findViewById<TextView>(R.id.message_text_view).let {
    it.text = message
    if (links != null) {
      it.makeLinks(*links)
    }
  }
  val confirmButton = layout.findViewById<Button>(R.id.confirm_button)
  // A null buttonString keeps whatever label the layout defines.
  if (buttonString != null) {
    confirmButton.text = buttonString
  }
  builder.setView(layout)
  val dialog = builder.create()
  dialog.window?.setGravity(Gravity.CENTER)
  // The caller's listener runs first and the dialog is dismissed after it, and it is dismissed
  // even when buttonListener is null.
  confirmButton.setOnClickListener {
    buttonListener?.onClick(it)
    dialog.dismiss()
  }
  // The dialog is not shown here, so the caller can adjust it before calling show().
  return dialog
}

fun Fragment.showSingleButtonDialog(
  message: String,
  titleString: String? = null,
  buttonString: String? = null,
  buttonListener: View.OnClickListener? = null,
  links: Array<Pair<String, View.OnClickListener>>? = null
) {
  getSingleButtonDialog(
      message, titleString, buttonString, buttonListener, links
  ).show()
}

fun Fragment.showSomethingWentWrongDialog(
  message: String,
  confirmButton: View.OnClickListener,
  cancelButton: View.OnClickListener
): Dialog {
  val builder = MaterialAlertDialogBuilder(requireContext())
  val layout = getViewForLayout(R.layout.something_went_wrong_dialog_layout)
  // The title is forced visible while its text is left to the layout. Both buttons only run the
  // given listeners, so closing the dialog is up to them.
  layout.findViewById<TextView>(R.id.title_text_view).visibility = View.VISIBLE
  layout.findViewById<TextView>(R.id.message_text_view).text = message
  layout.findViewById<Button>(R.id.send_results_button).setOnClickListener(confirmButton)
  layout.findViewById<Button>(R.id.dont_send_results_button).setOnClickListener(cancelButton)
  builder.setView(layout)
  val dialog = builder.create()
  dialog.setCanceledOnTouchOutside(false)
  dialog.setCancelable(false)
  dialog.window?.setGravity(Gravity.CENTER)
  dialog.show()
  return dialog
}

fun Fragment.showPopupChoiceDialog(
  title: Int,
  body: Int,
  positiveButtonTextResId: Int,
  negativeButtonTextResId: Int,
  positiveButtonClickListener: ((View) -> Unit)? = null,
  negativeButtonClickListener: ((View) -> Unit)? = null,
  @ColorRes titleTextColorId: Int? = null
) {
  // The body string becomes a SpannableString with no spans, and the negative button keeps its
  // default color because this overload has no color parameter.
  showPopupChoiceDialog(
      getString(title), SpannableString(getString(body)), getString(positiveButtonTextResId),
      getString(negativeButtonTextResId), positiveButtonClickListener, negativeButtonClickListener,
      titleTextColorId
  )
}

fun Fragment.showPopupChoiceDialog(
  title: String,
  body: SpannableString,
  positiveButtonText: String,
  negativeButtonText: String,
  positiveButtonClickListener: ((View) -> Unit)? = null,
  negativeButtonClickListener: ((View) -> Unit)? = null,
  @ColorRes titleTextColorId: Int? = null,
  @ColorRes negativeButtonTextColor: Int? = null
) {
  // Inflating against the parent without attaching lets the layout params resolve, while the
  // dialog becomes the real owner of the view.
  val binding = PopupChoiceDialogLayoutBinding.inflate(layoutInflater, view?.parent as? ViewGroup,
      false)
  val builder = MaterialAlertDialogBuilder(requireContext())
  builder.setView(binding.root)
  binding.popupChoiceTitle.let {
    it.text = title
    if (titleTextColorId != null) {
      it.setTextColor(requireContext().getColor(titleTextColorId))
    }
  }
  binding.popupChoiceMessage.let {
    // LinkMovementMethod makes clickable spans in body respond to taps, and the SPANNABLE buffer
    // type keeps those spans intact.
    it.movementMethod = LinkMovementMethod.getInstance()
    it.setText(body, TextView.BufferType.SPANNABLE)
  }
  binding.popupChoiceConfirmButton.text = positiveButtonText
  binding.popupChoiceCancelButton.text = negativeButtonText
  negativeButtonTextColor?.let { binding.popupChoiceCancelButton.setTextColor(requireContext().getColor(it)) }
  val dialog = builder.create()
  dialog.window?.setGravity(Gravity.CENTER)
  // Unlike the single-button dialog, both buttons here dismiss first and then call their callback.
  binding.popupChoiceConfirmButton.setOnClickListener {
    dialog.dismiss()
    positiveButtonClickListener?.invoke(it)
  }
  binding.popupChoiceCancelButton.setOnClickListener {
    dialog.dismiss()
    negativeButtonClickListener?.invoke(it)
  }
  dialog.show()
}

private fun Fragment.getViewForLayout(layoutResId: Int): View =
    layoutInflater.inflate(layoutResId, view?.parent as? ViewGroup, false)
