/*
 * A preference row built in code from a title, a step-down button, a SeekBar, a step-up button and
 * a value label, which stores an integer under the preference key. Values stay within 0..maximum
 * and snap to multiples of interval. The buttons move the bar by one interval, and the bar's
 * change callback does the snapping, the listener veto, the label update and the saving. oldValue
 * carries the persisted or default value into the view, which is built later.
 */
package net.drasalin.clipboardspeakerfree;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    
	/**
	 * Static, so every instance shares these bounds, and a change affects all of them.
	 */
	public static int maximum = 200;
	public static int interval = 2;

	private TextView monitorBox;
	/**
	 * The last accepted value, restored on the bar when the change listener rejects a new one.
	 */
	private float oldValue = 100;
	SeekBar bar ;
	public SeekBarPreference(Context context) {
		super(context);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	@Override
	protected View onCreateView(ViewGroup parent) {
		LinearLayout layout = new LinearLayout(getContext());

		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.gravity=Gravity.LEFT;

		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.MATCH_PARENT);
		params2.gravity=Gravity.RIGHT;
		params2.weight=(float) 4.0;
		
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.gravity=Gravity.CENTER;
		params3.weight=(float) 2.0;
		
		layout.setPadding(15, 5, 10, 5);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		TextView view = new TextView(getContext());
		view.setText(getTitle()); 
		view.setTextSize(14);
		view.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		view.setGravity(Gravity.LEFT);
		view.setLayoutParams(params1);		

		// The buttons are 40 pixels wide.
		RelativeLayout.LayoutParams rel_btn = new RelativeLayout.LayoutParams(
				40, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// add button to step the value down
		Button btnDown = new Button(getContext());
		btnDown.setText("<");
		btnDown.setLayoutParams(rel_btn);
		// add button to step the value up
		Button btnUp = new Button(getContext());
		btnUp.setText(">");
		btnUp.setLayoutParams(rel_btn);
		
		bar = new SeekBar(getContext());
		bar.setMax(maximum );
		bar.setProgress((int)oldValue);
		bar.setLayoutParams(params2);
		bar.setOnSeekBarChangeListener(this);

		// setProgress fires onProgressChanged, which does the snapping and saving, so the buttons
		// only adjust the bar.
		btnDown.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Decrements progress, calls
				// onProgressChanged()
				int newprogress = bar
						.getProgress() - interval;
				if (newprogress < 0) {
					newprogress = 0;
				}
				bar.setProgress(newprogress);

			}
		});
		btnUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int newprogress = bar
						.getProgress() + interval;
				if (newprogress > maximum) {
					newprogress = maximum;
				}
				bar.setProgress(newprogress);
			}
		});
		
		
		monitorBox = new TextView(getContext());
        monitorBox.setTextSize(12  );
        monitorBox.setTypeface(Typeface.MONOSPACE, Typeface.ITALIC);
        monitorBox.setLayoutParams(params3);
        monitorBox.setPadding(2, 5, 0, 0);
        
        monitorBox.setText(""+ bar.getProgress());



        layout.addView(view);
        layout.addView(btnDown);
		layout.addView(bar);
		layout.addView(btnUp);
		layout.addView(monitorBox);
		
		// widget_frame is the id the Preference framework uses for a row's widget area.
		layout.setId(android.R.id.widget_frame);

		return layout;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Snaps to the nearest multiple of interval: with interval 2, progress 101 gives 50.5,
		// which rounds to 51, giving 102.
		int i = Math.round(((float) progress) / interval) * interval;
		if (!callChangeListener(i)) {
			// Rejection puts the bar back to the previously accepted value.
			seekBar.setProgress((int)oldValue);
			return;
		}

		// When the snapped value differs from the raw one, this re-enters onProgressChanged with a
		// value that is already snapped.
		seekBar.setProgress(i);
		oldValue = i;
		monitorBox.setText("" + i);
		// Saved at once with commit, so every step of a drag writes the preference.
		updatePreference(i);
		notifyChanged();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	protected Object onGetDefaultValue(TypedArray ta, int index) {
		// The XML default, or 50 when none is given, is clamped and snapped: 255 becomes 200, and
		// 7 becomes 8.
		int dValue = ta.getInt(index, 50);
		return validateValue(dValue);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Restores the stored int, falling back to 50. Otherwise the default is persisted so that
		// later reads find it.
		int temp = restoreValue ? getPersistedInt(50) : (Integer) defaultValue;
		if (!restoreValue)
			persistInt(temp);
		oldValue = temp;
	}

	private int validateValue(int value) {

		if (value > maximum)
			value = maximum;
		else if (value < 0)
			value = 0;
		else if (value % interval != 0)
			value = Math.round(((float) value) / interval) * interval;

		return value;
	}

	private void updatePreference(int newValue) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), newValue);
		editor.commit();
	}

}
