/*
 * Builds the picker's AlertDialog once in the constructor; each bar move rewrites one slot of the
 * shared hsv array and repaints the new-colour view, and getColor turns that array and the kept
 * alpha into the value OK passes on.
 */
package com.drarorel.android.cnkireader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

/**
 * Stand-in for the colour-picker library (AmbilWarna) that PageRender uses; the library is not
 * served. A small picker of its own: hue, saturation and brightness on three SeekBars
 * (layout ambilwarna_dialog), the old colour beside the new one. OK hands the new colour to
 * onOk; Cancel, Back or a touch outside calls onCancel. The colour's alpha is kept.
 */
public class AmbilWarnaDialog {
	public interface OnAmbilWarnaListener {
		void onOk(AmbilWarnaDialog dialog, int color);

		void onCancel(AmbilWarnaDialog dialog);
	}

	private final AlertDialog dialog;
	private final OnAmbilWarnaListener listener;
	private final float[] hsv = new float[3];
	private final int alpha;
	private final View viewNew;

	public AmbilWarnaDialog(Context context, int color, OnAmbilWarnaListener listener) {
		this.listener = listener;
		alpha = Color.alpha(color);
		Color.colorToHSV(color, hsv);

		View view = LayoutInflater.from(context).inflate(R.layout.ambilwarna_dialog, null);
		view.findViewById(R.id.ambilwarna_warnaLama).setBackgroundColor(color);
		viewNew = view.findViewById(R.id.ambilwarna_warnaBaru);
		viewNew.setBackgroundColor(color);

		// The bars in order: hue 0..360, saturation and brightness 0..100.
		ViewGroup bars = (ViewGroup) view.findViewById(R.id.ambilwarna_viewContainer);
		for (int i = 0; i < 3; i++) {
			final int index = i;
			SeekBar bar = (SeekBar) bars.getChildAt(i);
			bar.setMax(i == 0 ? 360 : 100);
			bar.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100));
			bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					hsv[index] = index == 0 ? progress : progress / 100f;
					viewNew.setBackgroundColor(getColor());
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
		}

		dialog = new AlertDialog.Builder(context)
				.setView(view)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						if (AmbilWarnaDialog.this.listener != null) {
							AmbilWarnaDialog.this.listener.onOk(AmbilWarnaDialog.this, getColor());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						cancelled();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface d) {
						cancelled();
					}
				})
				.create();
	}

	private void cancelled() {
		if (listener != null) {
			listener.onCancel(this);
		}
	}

	/**
	 * The colour the bars now give.
	 */
	private int getColor() {
		return Color.HSVToColor(alpha, hsv);
	}

	public void show() {
		dialog.show();
	}
}
