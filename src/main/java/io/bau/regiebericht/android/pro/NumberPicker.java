/*
 * Keeps a float in _value and mirrors it into the text field. The buttons step it by STEP through
 * changeValue, and typing parses the field back into _value; both paths end in notifyListener.
 * setValue writes the field while _settingValue is raised, so the text watcher ignores that edit
 * and setValue alone notifies no one. The layout's three children are taken by position: minus,
 * field, plus.
 */
package io.bau.regiebericht.android.pro;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import io.bau.regiebericht.android.R;

/**
 * A decimal value with a minus and a plus button (steps of 0.5) and an editable field between
 * them. The listener hears of every change the user makes, not of setValue.
 */
public class NumberPicker extends LinearLayout {

	public interface ValueChangeListener {
		void onNumberPickerValueChange(NumberPicker picker, float value);
	}

	private static final float STEP = 0.5f;

	private final View _minus, _plus;
	private final EditText _text;
	private float _value;
	/**
	 * True only while setValue calls setText, the window in which the text watcher must neither
	 * reparse nor notify.
	 */
	private boolean _settingValue;
	private ValueChangeListener _listener;

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// Attached to this view, so the layout's children become children 0 to 2 here; a different
		// order in the layout would break the cast below.
		LayoutInflater.from(context).inflate(R.layout.numberpicker, this, true);
		_minus = getChildAt(0);
		_text = (EditText) getChildAt(1);
		_plus = getChildAt(2);
		_minus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValue(_value - STEP);
			}
		});
		_plus.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeValue(_value + STEP);
			}
		});
		_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (_settingValue)
					return;
				try {
					// A comma is accepted as decimal separator: "7,5" becomes 7.5.
					_value = Float.parseFloat(s.toString().trim().replace(',', '.'));
				} catch (NumberFormatException e) {
					// Empty or unparsable text counts as 0, while the field keeps showing what was
					// typed.
					_value = 0;
				}
				notifyListener();
			}
		});
		// Fills the field with "0" without notifying; no listener can be set yet at this point.
		setValue(0);
	}

	public float getValue() {
		return _value;
	}

	public void setValue(float value) {
		_value = value;
		_settingValue = true;
		// Whole values print without a fraction: 7.0 shows "7", and 7.5 shows "7.5".
		_text.setText(value == (int) value ? Integer.toString((int) value) : Float.toString(value));
		_settingValue = false;
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		_minus.setEnabled(enabled);
		_text.setEnabled(enabled);
		_plus.setEnabled(enabled);
	}

	public void setOnValueChangeListener(ValueChangeListener listener) {
		_listener = listener;
	}

	private void changeValue(float value) {
		// The value is set first, so the listener reads the new value from the notification.
		setValue(value);
		notifyListener();
	}

	private void notifyListener() {
		if (_listener != null)
			_listener.onNumberPickerValueChange(this, _value);
	}
}
