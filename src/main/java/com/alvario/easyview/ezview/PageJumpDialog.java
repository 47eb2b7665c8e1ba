package com.alvario.easyview.ezview;

import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Lets the reader pick a page of the open book with a seek bar: the bar starts on the current
 * page (1-based), the label shows "page / total" and, when asked, the percentage read. OK hands
 * the chosen page to the listener as a 0-based index.
 */
public final class PageJumpDialog {

    private PageJumpDialog() {
    }

    public static AlertDialog show(AppCompatActivity activity, View anchor, float percent, int currentPage, int totalCount,
                                   boolean showPercent, ChmHtmlRenderer.PageListener listener) {
        if (activity == null || totalCount < 1) {
            return null;
        }
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        final TextView label = new TextView(activity);
        label.setGravity(Gravity.CENTER);
        final SeekBar bar = new SeekBar(activity);
        bar.setMax(totalCount - 1);
        int start = Math.max(1, Math.min(currentPage, totalCount));
        bar.setProgress(start - 1);
        label.setText(labelOf(start, totalCount, showPercent ? percent : -1f));
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int page = progress + 1;
                label.setText(labelOf(page, totalCount, showPercent ? page * 100f / totalCount : -1f));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(label);
        layout.addView(bar);
        return new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onPageChanged(bar.getProgress());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    static String labelOf(int page, int total, float percent) {
        String text = page + " / " + total;
        return percent < 0f ? text : text + String.format(Locale.getDefault(), "  (%.2f%%)", percent);
    }
}
