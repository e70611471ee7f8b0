package com.midavel.android.controllers;

import android.app.AlertDialog;
import android.os.Handler;

import com.midavel.android.context.SliderContext;
import com.midavel.tools.functional.Fn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The select picker of page JS: a dialog of values, single or multiple choice. */
public class JsSelectPickerController {

	private final SliderContext activity;
	private AlertDialog dialog;

	public JsSelectPickerController(SliderContext activity) {
		this.activity = activity;
	}

	/**
	 * Shows the values with the selected ones checked; the chosen values go to onSelect through
	 * handler. A single choice is taken on tap, multiple ones with OK.
	 */
	public void show(boolean multiselect, String[] values, String[] selectedValues, Handler handler, Fn.VoidUnary<String[]> onSelect) {
		// selectedValues must not be null: Arrays.asList rejects a null array, and this happens on
		// the caller's thread before anything is shown.
		final List<String> selected = Arrays.asList(selectedValues);
		activity.runOnUiThread(() -> {
			// Only one picker is open at a time: any dialog still showing is dismissed before the
			// new one is built.
			hideDialog();
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			if (multiselect) {
				final boolean[] checked = new boolean[values.length];
				for (int i = 0; i < values.length; i++) {
					// A value is checked when it appears anywhere in selectedValues, so each
					// duplicate in values is checked too.
					checked[i] = selected.contains(values[i]);
				}
				// Toggles only update this array; the choice is read when OK is pressed, and
				// Cancel discards it.
				builder.setMultiChoiceItems(values, checked, (d, which, isChecked) -> checked[which] = isChecked)
						.setPositiveButton(android.R.string.ok, (d, which) -> {
							List<String> result = new ArrayList<>();
							for (int i = 0; i < values.length; i++) {
								if (checked[i]) result.add(values[i]);
							}
							// onSelect runs on the handler's thread, not on the UI thread.
							handler.post(() -> onSelect.apply(result.toArray(new String[0])));
						})
						.setNegativeButton(android.R.string.cancel, null);
			} else {
				// Only the first selected value counts. -1 checks nothing, which is also what
				// indexOf gives when that value is not in values.
				int checkedItem = selected.isEmpty() ? -1 : Arrays.asList(values).indexOf(selected.get(0));
				builder.setSingleChoiceItems(values, checkedItem, (d, which) -> {
					// A tap both chooses and closes, so the single-choice dialog has no OK button.
					d.dismiss();
					handler.post(() -> onSelect.apply(new String[]{values[which]}));
				});
			}
			// The dialog is kept so that hide() or the next show() can dismiss it. It is only read
			// and written on the UI thread.
			dialog = builder.show();
		});
	}

	public void hide() {
		activity.runOnUiThread(this::hideDialog);
	}

	private void hideDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
