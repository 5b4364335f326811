// Stand-in for com.luozm.captcha.Captcha (not served): a slider puzzle built in code. The picture
// (any drawable, drawn to the view's size) shows a dark gap at a random place; the matching piece
// of the picture sits on the left and follows the slider below it. Releasing the slider within
// TOLERANCE of the gap calls onAccess with the milliseconds the slide took; otherwise onFailed
// with the number of failures so far, and from the MAX_FAILED-th failure on, onMaxFailed instead.
// The text the listener returns is shown under the slider. After a pass or the last failure the
// slider stays locked until reset. The gap's place is gapProgress on the slider's 0..MAX scale.
package com.luozm.captcha;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Random;

public class Captcha extends LinearLayout {

    public interface CaptchaListener {

        String onAccess(long time);

        String onFailed(int failCount);

        String onMaxFailed();
    }

    private static final int MAX = 100;
    private static final int TOLERANCE = 3;
    private static final int MAX_FAILED = 3;

    private final Random random = new Random();
    private final Puzzle puzzle;
    private final SeekBar seekBar;
    private final TextView message;
    private CaptchaListener listener;
    private int gapProgress;
    private float gapTop;
    private int failCount;
    private long startTime;

    public Captcha(Context context) {
        this(context, null);
    }

    public Captcha(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        float density = getResources().getDisplayMetrics().density;
        puzzle = new Puzzle(context);
        addView(puzzle, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (160 * density)));
        seekBar = new SeekBar(context);
        seekBar.setMax(MAX);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        addView(message, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                puzzle.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                startTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                release(bar.getProgress());
            }
        });
        placeGap();
    }

    public void setBitmap(int drawableRes) {
        puzzle.picture = getContext().getDrawable(drawableRes);
        puzzle.invalidate();
    }

    public void setSeekBarStyle(int progressDrawable, int thumbDrawable) {
        seekBar.setProgressDrawable(getContext().getDrawable(progressDrawable));
        seekBar.setThumb(getContext().getDrawable(thumbDrawable));
    }

    public void setCaptchaListener(CaptchaListener listener) {
        this.listener = listener;
    }

    /** Puts the slider back and unlocks it; with newGap, the gap moves to a new random place. */
    public void reset(boolean newGap) {
        if (newGap) {
            placeGap();
        }
        seekBar.setProgress(0);
        seekBar.setEnabled(true);
        message.setText("");
        puzzle.invalidate();
    }

    private void placeGap() {
        gapProgress = 25 + random.nextInt(MAX - 30);
        gapTop = random.nextFloat();
    }

    private void release(int progress) {
        String text;
        if (Math.abs(progress - gapProgress) <= TOLERANCE) {
            text = listener.onAccess(System.currentTimeMillis() - startTime);
            seekBar.setEnabled(false);
        } else {
            failCount++;
            if (failCount >= MAX_FAILED) {
                text = listener.onMaxFailed();
                seekBar.setEnabled(false);
            } else {
                text = listener.onFailed(failCount);
            }
        }
        message.setText(text);
    }

    /** The picture with the gap, and the piece at the slider's place. */
    private class Puzzle extends View {

        Drawable picture;
        private final Paint gapPaint = new Paint();
        private final Paint edgePaint = new Paint();

        Puzzle(Context context) {
            super(context);
            gapPaint.setColor(0x99000000);
            edgePaint.setColor(Color.WHITE);
            edgePaint.setStyle(Paint.Style.STROKE);
            edgePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (picture == null) {
                return;
            }
            int w = getWidth();
            int h = getHeight();
            int size = Math.min(w, h) / 3;
            int top = (int) (gapTop * (h - size));
            int gapLeft = gapProgress * (w - size) / MAX;
            int pieceLeft = seekBar.getProgress() * (w - size) / MAX;
            Rect gap = new Rect(gapLeft, top, gapLeft + size, top + size);
            picture.setBounds(0, 0, w, h);
            picture.draw(canvas);
            canvas.drawRect(gap, gapPaint);
            canvas.save();
            canvas.translate(pieceLeft - gapLeft, 0);
            canvas.clipRect(gap);
            picture.draw(canvas);
            canvas.drawRect(gap, edgePaint);
            canvas.restore();
        }
    }
}
