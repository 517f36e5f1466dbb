/*
 * Combines an EditText and a clear icon, inflated into this horizontal LinearLayout. The
 * ZYZElement attributes are applied to the EditText. A TextWatcher shows the icon only while there
 * is text. Tapping the icon sets empty text, and the watcher then hides the icon.
 */
package com.mm.chat.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mm.chat.app.R;

/**
 * 带清除按钮的输入框：有文字时右侧显示清除图标，点击清空。
 * The custom attributes hint, text, textSize, password, inputType and singleLine (ZYZElement)
 * go to the inner EditText.
 */
public class DrawableEditText extends LinearLayout {

	EditText editText;
	ImageView imgClear;

	public DrawableEditText(Context context) {
		super(context);
		init(context, null);
	}

	public DrawableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// With attachToRoot true, the inflated views become children of this layout, so
		// findViewById below finds them.
		LayoutInflater.from(context).inflate(R.layout.public_drawable_edit_text, this, true);
		editText = (EditText) findViewById(R.id.txtDrawableEditText);
		imgClear = (ImageView) findViewById(R.id.imgDrawableImage);

		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ZYZElement);
			if (a.hasValue(R.styleable.ZYZElement_inputType)) {
				editText.setInputType(a.getInt(R.styleable.ZYZElement_inputType, InputType.TYPE_CLASS_TEXT));
			}
			// Checked after inputType, so a true password replaces any inputType given.
			if (a.getBoolean(R.styleable.ZYZElement_password, false)) {
				editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			if (a.hasValue(R.styleable.ZYZElement_singleLine)) {
				editText.setSingleLine(a.getBoolean(R.styleable.ZYZElement_singleLine, false));
			}
			if (a.hasValue(R.styleable.ZYZElement_textSize)) {
				// getDimension already returns pixels, so the PX unit keeps the size from being
				// scaled a second time.
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(R.styleable.ZYZElement_textSize, 0));
			}
			editText.setHint(a.getString(R.styleable.ZYZElement_hint));
			editText.setText(a.getString(R.styleable.ZYZElement_text));
			// The TypedArray is recycled after its last read.
			a.recycle();
		}

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				imgClear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			}
		});
		imgClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty text triggers afterTextChanged, which hides the icon.
				editText.setText("");
			}
		});
		// The watcher was added after the attribute text was set, so the icon's first state is set
		// here.
		imgClear.setVisibility(editText.length() > 0 ? View.VISIBLE : View.GONE);
	}

	public EditText getEditText() {
		return editText;
	}

	public Editable getText() {
		// Returns the EditText's live Editable, so later edits show through it.
		return editText.getText();
	}

	public void setText(CharSequence text) {
		editText.setText(text);
	}
}
