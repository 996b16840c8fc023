// Stands in for OTPView (com.kevinschildhorn:otpview, not served): a row of one-character
// boxes for a code. Typing fills a box and moves on to the next, deleting in an empty box goes
// back one, and text pasted or set into a box is spread over the boxes that follow. Each change
// reports whether every box is filled; an entry that fills them all reports the finished code.
// The number of boxes is android:maxLength on the view (6 if absent).
package com.kevinschildhorn.otpview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.List;

public class OTPView extends LinearLayout {
  public interface OnFinishListener {
    void onFinish(String code);
  }

  public interface OnCharacterUpdatedListener {
    void onCharacterUpdated(boolean filled);
  }

  private static final int DEFAULT_FIELDS = 6;
  private final List<EditText> fields = new ArrayList<>();
  private OnFinishListener onFinishListener;
  private OnCharacterUpdatedListener onCharacterUpdatedListener;
  private boolean spreading;

  public OTPView(Context context) {
    this(context, null);
  }

  public OTPView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setOrientation(HORIZONTAL);
    setGravity(Gravity.CENTER);
    TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.maxLength});
    int count = a.getInt(0, DEFAULT_FIELDS);
    a.recycle();
    for (int i = 0; i < count; i++) addField(i);
  }

  private void addField(int index) {
    EditText field = new EditText(getContext());
    field.setGravity(Gravity.CENTER);
    field.setSingleLine(true);
    field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    field.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      @Override public void afterTextChanged(Editable s) {
        if (!spreading) onFieldChanged(index, s.toString());
      }
    });
    field.setOnKeyListener((view, keyCode, event) -> {
      if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
          && field.length() == 0 && index > 0) {
        EditText previous = fields.get(index - 1);
        previous.setText("");
        previous.requestFocus();
        return true;
      }
      return false;
    });
    fields.add(field);
    addView(field, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
  }

  private void onFieldChanged(int index, String text) {
    spreading = true;
    // Keeps one character per box: the rest of a longer text goes into the following boxes.
    int next = index;
    for (int i = 0; i < text.length() && next < fields.size(); i++, next++) {
      fields.get(next).setText(text.substring(i, i + 1));
    }
    spreading = false;
    if (next < fields.size() && !text.isEmpty()) fields.get(next).requestFocus();
    boolean filled = isFilled();
    if (onCharacterUpdatedListener != null) onCharacterUpdatedListener.onCharacterUpdated(filled);
    if (filled && !text.isEmpty() && onFinishListener != null) {
      onFinishListener.onFinish(getStringFromFields());
    }
  }

  public boolean isFilled() {
    for (EditText field : fields) {
      if (field.length() != 1) return false;
    }
    return true;
  }

  public String getStringFromFields() {
    StringBuilder code = new StringBuilder();
    for (EditText field : fields) code.append(field.getText());
    return code.toString();
  }

  public void setOnFinishListener(OnFinishListener listener) {
    onFinishListener = listener;
  }

  public void setOnCharacterUpdatedListener(OnCharacterUpdatedListener listener) {
    onCharacterUpdatedListener = listener;
  }

  /** Sizes the boxes as squares so that the whole row fits in the given width in pixels. */
  public void fitToWidth(int width) {
    int margin = Math.round(4 * getResources().getDisplayMetrics().density);
    int available = width - getPaddingLeft() - getPaddingRight();
    int size = Math.max(0, available / fields.size() - 2 * margin);
    for (EditText field : fields) {
      LayoutParams params = new LayoutParams(size, size);
      params.setMargins(margin, 0, margin, 0);
      field.setLayoutParams(params);
    }
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    for (EditText field : fields) field.setEnabled(enabled);
  }
}
