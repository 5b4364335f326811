/*
 * Shows a full-screen popup anchored at the bottom of an Activity, with a title, a SeekBar and a
 * confirm text, and dims the Activity window while it is open. The SeekBar's range is left
 * starting at 0, so the dialog keeps its own min and max and shifts values by seekBarMin in both
 * directions. setValue subtracts the min, while the shown, changed and confirmed values add it.
 * The popup is its own SeekBar listener, updating the value text and forwarding each change. The
 * bottom text reports the confirmed value and dismisses, and other dismissals report nothing.
 */
package com.velrolia.popupwindowlibrary;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

public class OptionSliderDialog extends PopupWindow implements SeekBar.OnSeekBarChangeListener {

    private TextView titleTextView;
    private TextView bottomTextView;
    private TextView valueTextView;
    private SeekBar seekBar;
    /**
     * The defaults give a 0 to 100 range, matching the SeekBar's default max of 100.
     */
    private Integer seekBarMax = 100;
    private Integer seekBarMin = 0;
    private OnProgressChangedListener changedListener;
    private OnProgressConfirmedListener confirmedListener;
    private Activity activity = null;

    public OptionSliderDialog(Context context) {
        super(context);
        // The context must be an Activity, because the show anchor and the dimming use its window.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.view_option_slider_dialog, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        View touchOutsideView = contentView.findViewById(R.id.touch_view);
        touchOutsideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        bottomTextView = contentView.findViewById(R.id.bottom_text);
        bottomTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmedListener != null) {
                    // Converts the bar offset back to the user value: with min 10 and progress 15,
                    // 25 is reported.
                    confirmedListener.onProgressConfirmed(seekBar.getProgress() + seekBarMin);
                }
                dismiss();
            }
        });
        titleTextView = contentView.findViewById(R.id.title_text);

        valueTextView = contentView.findViewById(R.id.value_text);
        seekBar = contentView.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Shows the starting value once, because onProgressChanged runs only when the progress
        // later changes.
        valueTextView.setText(String.valueOf(seekBar.getProgress() + seekBarMin));

        //区域以外可触发
        setFocusable(true);
        setOutsideTouchable(true);
        //设置背景为透明
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //动画弹出以窗口的底部为坐标停泊点进行弹出

        setAnimationStyle(R.style.Animation);

        //关闭窗口时
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // The window alpha returns to full 200 ms after any dismissal, posted on the
                // thread that runs onDismiss.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backgroundAlpha(1f, activity);
                    }
                }, 200);
            }
        });

    }

    public void show() {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        backgroundAlpha(0.65f, activity);
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        } else {
            titleTextView.setVisibility(View.INVISIBLE);
        }
    }

    public void setValue(Integer value) {
        // Converts to the bar offset with the current min, so set min and max before calling this;
        // with min 10, setValue(25) sets progress 15. The SeekBar clamps an offset outside 0 to
        // its max.
        seekBar.setProgress(value - seekBarMin);
    }

    public void setMax(Integer seekBarMax) {
        this.seekBarMax = seekBarMax;
        // The bar holds only the span: min 10 and max 50 give a bar max of 40.
        this.seekBar.setMax(seekBarMax - seekBarMin);
    }

    public void setMin(Integer seekBarMin) {
        this.seekBarMin = seekBarMin;
        // Recomputes the span from the stored max, so setMin and setMax give the same bar range in
        // either order.
        this.seekBar.setMax(seekBarMax - seekBarMin);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Adds the min back so the text and the listener see the user value, not the bar offset;
        // fromUser tells drags apart from setValue calls.
        valueTextView.setText(String.valueOf(seekBarMin + progress));
        if (changedListener != null) {
            changedListener.onProgressChanged(seekBarMin + progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, boolean userTouch);
    }

    public interface OnProgressConfirmedListener {
        void onProgressConfirmed(int progress);
    }

    public void setProgressChangedListener(OnProgressChangedListener listener) {
        changedListener = listener;
    }

    public void setProgressConfirmedListener(OnProgressConfirmedListener listener) {
        confirmedListener = listener;
    }


    public void backgroundAlpha(float brightness, Activity activity) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = brightness;
        activity.getWindow().setAttributes(layoutParams);

    }
}
