/*
 * Edits one numeric native reader property through a dialog holding a text field, a seek bar and
 * an info line. init picks a per-property display precision and seek-bar curve. It then has
 * readProperty load min, max and default from the JSON description, and updateValue load the
 * current value. While the dialog is open, user drags convert through progressToValue and redraw
 * every widget through updateDialogView; on OK the text field is parsed, clamped and stored as a
 * float. The summary, info line and dialog message share one translated format string that
 * receives current, default, min and max in that order.
 */
package com.cyvevo.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.OptionsActivity;
import com.cyvevo.bookviewer.R;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.bookviewer.lib.JniWrapper;
import com.cyvevo.bookviewer.lib.ReaderProperty;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class EditFloatPreference extends DialogPreference implements ReaderPreference {

	private final static String TAG = "PBRD PROPS";

	ReaderProperty rprop;
	/**
	 * Значения свойства
	 */
	private float pValue, pminValue, dfltValue;
	
	/**
	 * Множитель для медленного роста
	 */
	private double PROGRESS_SPEED_RELATION = 8;
	/**
	 * Natural log of the curve ratio, used only by the exponential branch of both conversions;
	 * with the initial ratio 8 it is about 2.079.
	 */
	private double logSR = Math.log(PROGRESS_SPEED_RELATION);

	/**
	 * The range falls back to 0..1 when no description is available, with min and default left at
	 * 0.
	 */
	private float pmaxValue = 1;
	/**
	 * Decimals shown in the text field: 0 rounds to a whole number, 1 and 2 keep that many, and
	 * any other value shows three.
	 */
	private int precision = 3;

	public EditFloatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(ReaderContext.getJniWrapper().getProperty(getKey()));
	}

	public EditFloatPreference(Context context, ReaderProperty rp) {
		super(context, null);
		init( rp);
	}
	public ReaderProperty getReaderProperty() {
		return rprop;
	}

	/**
	 * Инициализация преференса
	 * @param rp свойство ридера
	 */
	private void init(ReaderProperty rp) {
		rprop = rp;
		// Setup, including the dialog layout and the curve choice, happens only for a known
		// property that is not advanced or is shown because advanced items are enabled.
		if (rp != null && (!rp.isAdvanced() || ((OptionsActivity)getContext()).isAdvancedEnabled() )) {
			setDialogLayoutResource(R.layout.pref_edit_float);
			setPositiveButtonText(android.R.string.ok);
			setNegativeButtonText(android.R.string.cancel);
			setKey(rp.name());
			setTitle(GlobalUtils.getTranslation(rp.name()));
			setDialogTitle(GlobalUtils.getTranslation(rp.name()));
			// шкала и точность для отдельных свойств
			if (rp.name().equals("prf.font_size")) {
				// Ratio 4 makes the bar's slope at its right end 4 times that at its left end,
				// since the curve's derivative grows by exp(L * 10000) = ratio. Font sizes are
				// shown as whole numbers.
				PROGRESS_SPEED_RELATION = 4;
				logSR = Math.log(PROGRESS_SPEED_RELATION);
				precision = 0;
			} else
			if (rp.name().equals("prf.display.sbar.text_size")) {
				PROGRESS_SPEED_RELATION = 2;
				logSR = Math.log(PROGRESS_SPEED_RELATION);
				precision = 0;
			} else
			if (rp.name().equals("prf.gui.anim.volume")) {
				// A ratio of 1 selects the linear branch in both conversions, so logSR keeps its
				// earlier value and goes unused.
				PROGRESS_SPEED_RELATION = 1;
				precision = 1;
			} else
			if (rp.name().startsWith("prf.display.backlight")) {
				precision = 1;
			} else
			if (rp.name().equals("prf.gui.anim.time")) {
				precision = 2;
			} else
				precision = 3;
			readProperty();
			String summary = GlobalUtils.getTranslationRaw(getKey()+ "!summary-html");
			if (summary != null) {
				summary_is_html = true;
				summary_format = summary;
			} else {
				summary_format = GlobalUtils.getTranslationRaw(getKey()+ "!summary"); 
			}
			if (summary_format != null)
				setSummary(formatSummary());
		}
	}

	private String summary_format;
	private boolean summary_is_html;

	private CharSequence formatSummary() {
		CharSequence res;
		if ( summary_format == null) {
			res = "";
		} else {
			if (summary_is_html) {
				String fmt = String.format(Locale.getDefault(), summary_format,
						pValue,
						dfltValue,
						pminValue,
						pmaxValue );
				res = Html.fromHtml(fmt);
			} else {
				res = String.format(Locale.getDefault(), summary_format,
						pValue,
						dfltValue,
						pminValue,
						pmaxValue );
			}
		}
		return res;
	}	

	/**
	 * Заполнить значения полей переменных (пределы, текущее значение)
	 */
	private void readProperty() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey(); 
		JSONObject descr = null;
		try {
			String dstr = jdev.describeProperty(key);
			if (dstr != null && dstr.length()>0) {
				descr = new JSONObject(dstr);
			}
			if (descr != null) {
				// Missing keys fall back to 0, 1 and 0, the same values the fields hold when there
				// is no description at all.
				pminValue = (float)descr.optDouble("min", 0.f);
				pmaxValue = (float)descr.optDouble("max", 1.f);
				dfltValue = (float)descr.optDouble("dflt", 0.f);
			}
		} catch (JSONException e) {
			Log.e(TAG,e,"Error taking description for prop %s",key);
		}
		updateValue();
	}

	/**
	 * Заполнить значения полей переменных
	 */
	public void updateValue() {
		JniWrapper jdev = ReaderContext.getJniWrapper();
		String key = getKey();
		String value = jdev.getPropertyValue(key);
		// A value that fails to parse is logged and leaves pValue as it was; only an empty or
		// absent value resets it to the default.
		if (value != null && value.length()!=0) { 
			try {
				pValue = Float.parseFloat(value);
			} catch(Exception e) {
				Log.e(TAG,e,"Error parsing value '%s'",value);
			}
		} else {
			pValue = dfltValue;
		}
	}

	/**
	 * Проверить введеную строку 
	 * @return изменено ли значение опции
	 */
	private boolean parseInputValue(String text) {
		// Returns false for empty input or when the result equals the default. Unparsable text
		// falls back to the default.
		boolean edited = true;
		if (text != null && text.length()!=0) {
			try {
				pValue = Float.parseFloat(text);
			} catch (Exception e) {
				Log.e(TAG,e,"Error parsing value '%s'",text);
				pValue = dfltValue;
			}
			// Clamping example: with range 6..72, input 100 becomes 72 and input 2 becomes 6; a
			// default produced by a parse failure is clamped too.
			if (pValue>pmaxValue)
				pValue = pmaxValue;
			if (pValue<pminValue)
				pValue = pminValue;
			edited = pValue != dfltValue;
		} else {
			edited = false;
			pValue = dfltValue;
		}
		return edited;
	}

	/**
	 * Обновить отображение всех значений
	 */
	private void updateInfoView() {
		if (summary_format != null) {
			setSummary(formatSummary() );
			setDialogMessage(formatSummary() );
		}
	}

	/**
	 * <pre>
	 * Показания шкалы -> значение опции
	 * 
	 * Значение опции растет по экспоненциальному закону:
	 * <code><b>f(x) = k * exp( L * x ) + b</b></code>,
	 * f(0) = pminValue, f(PMAX) = pmaxValue, где
	 * - PMAX - максимальное значение диапазона шкалы (10000),
	 * - L = log(PROGRESS_SPEED_RELATION) / PMAX,
	 * - k = (pmaxValue-pminValue) / (PROGRESS_SPEED_RELATION - 1),
	 * - b = pminValue - k.
	 * 
	 * При pminValue < 0.001f или PROGRESS_SPEED_RELATION <= 1
	 * используется линейная зависимость.
	 * </pre>
	 */
	private float progressToValue(int progress) {
		// Linear example: progress 5000 on range 0..1 gives 0.5. Exponential example with min 10,
		// max 80 and ratio 8: k = 70 / 7 = 10, so progress 5000 gives 10 * sqrt(8) + 10 - 10 ≈
		// 28.28, and progress 10000 gives 10 * 8 = 80.
		if (pminValue < 0.001f || PROGRESS_SPEED_RELATION <= 1) {
			return progress / 10000.f * (pmaxValue - pminValue) + pminValue;
		} else {
			double k = (pmaxValue - pminValue) / (PROGRESS_SPEED_RELATION - 1);
			double d = (double)progress / 10000;
			return (float)(k * Math.exp(logSR * d) + pminValue - k);
		}
	}

	/**
	 * Обратное преобразование, см progressToValue
	 */
	private int valueToProgress(float value) {
		// Must take the same branch as progressToValue so the two stay inverse. The cast
		// truncates: on the example range, 28.28 gives log(1 + 1.828) / log(8) ≈ 0.5, which maps
		// back to about 5000.
		if (pminValue < 0.001f || PROGRESS_SPEED_RELATION <= 1)
			return (int) (10000.f * (value - pminValue) / (pmaxValue - pminValue));
		else {
			double k = (pmaxValue - pminValue) / (PROGRESS_SPEED_RELATION - 1);
			double d = Math.log(1 + (value - pminValue) / k) / logSR;
			return (int) (d * 10000);
		}
	}

	private TextView tv_edit;
	private TextView tv_info;
	private SeekBar sb_value;

	private void updateDialogView(View view) {
		if (tv_edit != null) {
			String text;
			// Uses an English locale so the decimal separator is a dot, which Float.parseFloat
			// reads back when OK is pressed.
			switch (precision) {
			case 0:
				text = String.format(Locale.ENGLISH,"%d", Math.round(pValue));
				break;
			case 1:
				text = String.format(Locale.ENGLISH,"%.1f", pValue);
				break;
			case 2:
				text = String.format(Locale.ENGLISH,"%.2f", pValue);
				break;
			default:
				text = String.format(Locale.ENGLISH,"%.3f", pValue);
			}
			tv_edit.setText(text);
		}
		if (tv_info != null) {
			if (summary_format != null) {
				tv_info.setText(formatSummary() );
			} else {
				tv_info.setText("");
			}
		}
		// A programmatic setProgress reports fromUser as false, so the listener below does not
		// convert the position back into pValue, and no update loop arises.
		if (sb_value != null)
			sb_value.setProgress(valueToProgress(pValue));
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		tv_edit = (TextView) view.findViewById(R.id.tv_editText);
		// Typed text takes effect on an editor action without clamping. Text that doesn't parse is
		// silently ignored, and returning false lets the default action handling continue.
		tv_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				try {
					pValue = Float.parseFloat(v.getText().toString());
					updateDialogView(view);
				} catch(Exception e) { }
				return false;
			}
		});
		tv_info = (TextView) view.findViewById(R.id.tv_info);

		sb_value = (SeekBar) view.findViewById(R.id.sb_value);
		// 10000 matches the full-scale progress that both conversions divide by or multiply with.
		sb_value.setMax(10000);
		sb_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateDialogView(view);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				updateDialogView(view);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Only user drags change the value. The new value is then written into the text
				// field, which is what OK reads.
				if (fromUser) {
					pValue = progressToValue(progress);
					updateDialogView(view);
				}
			}
		});

		// Fills all widgets from the current value when the dialog opens, placing the bar through
		// valueToProgress.
		updateDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// On OK the text field decides the value, since seek bar moves are copied into it.
			// The default is stored as a number too: the key holds a float, and a string (null)
			// stored over it would fail.
			parseInputValue(tv_edit.getText().toString());
			persistFloat(pValue);
			// Summary and dialog message are rebuilt from the clamped, stored value.
			updateInfoView();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			// Restores the stored float, with the described default used when nothing is stored;
			// the passed defaultValue is not used.
			pValue = this.getPersistedFloat(dfltValue);
		} else {
			pValue = dfltValue;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dfltValue; 
	}

	@Override
	public void notifyChanged() {
		super.notifyChanged();
		if (rprop != null) {
			((OptionsActivity)getContext()).updateEnabled(rprop.name());
		}
	}

}
