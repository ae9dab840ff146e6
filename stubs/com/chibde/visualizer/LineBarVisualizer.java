/*
 * Stand-in for com.chibde.visualizer, which no registry here serves: captures the waveform of an
 * audio session with android.media.audiofx.Visualizer and draws it as vertical bars.
 */
package com.chibde.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class LineBarVisualizer extends View {
    private final Paint paint = new Paint();
    private float density = 50;
    private Visualizer visualizer;
    private byte[] waveform;

    public LineBarVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /** The number of bars. */
    public void setDensity(float density) {
        this.density = density;
    }

    public void setPlayer(int audioSessionId) {
        release();
        try {
            visualizer = new Visualizer(audioSessionId);
            // the largest waveform that Android's visualizer captures
            visualizer.setCaptureSize(1024);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                    waveform = bytes;
                    invalidate();
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {
                }
            }, Visualizer.getMaxCaptureRate() / 2, true, false);
            visualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // Without a visualizer the bars stay still; the audio itself goes on.
            Log.e("LineBarVisualizer", "setPlayer " + e);
        }
    }

    public void release() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
        waveform = null;
        invalidate();
    }

    /** Each bar is as tall as the loudest sample in its share of the waveform (unsigned 8-bit, 128 is silence). */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform == null || waveform.length == 0) {
            return;
        }
        int bars = Math.max(1, (int) density);
        float barWidth = (float) getWidth() / bars;
        paint.setStrokeWidth(barWidth * 0.6f);
        for (int bar = 0; bar < bars; bar++) {
            int from = bar * waveform.length / bars;
            int to = Math.max(from + 1, (bar + 1) * waveform.length / bars);
            int peak = 0;
            for (int i = from; i < to && i < waveform.length; i++) {
                peak = Math.max(peak, Math.abs((waveform[i] & 0xff) - 128));
            }
            float half = getHeight() / 2f * peak / 128f;
            float x = barWidth * bar + barWidth / 2;
            canvas.drawLine(x, getHeight() / 2f - half, x, getHeight() / 2f + half, paint);
        }
    }
}
