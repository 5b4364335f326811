/*
 * Shows a full-screen popup anchored at the bottom of an Activity, with an optional title, a list
 * of string options and a bottom text that acts as cancel, and dims the Activity window while
 * open. Item taps, the bottom text and any other dismissal each report to one OnItemClickListener.
 * The clicked flag lets the dismiss listener call onCancel only when neither an item nor the
 * bottom text has already reported. show resets that flag and lowers the window alpha, and
 * dismissal restores it after a short delay.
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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.List;

public class OptionBottomDialog extends PopupWindow {


    private OnItemClickListener listener;
    /**
     * Set before dismiss by item or bottom-text taps, and reset in show so each showing starts
     * unanswered.
     */
    private boolean clicked = false;
    private Activity activity = null;
    public TextView bottomTextView;
    public TextView titleTextView;
    private final ListView listView;


    public OptionBottomDialog(Context context, List<String> options) {
        super(context);

        // The context must be an Activity, since the show anchor and the dimming use its window;
        // any other Context fails this cast.
        activity = (Activity) context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View contentView = inflater.inflate(R.layout.pupview, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);

        // The content fills the screen, so this view covers the area around the panel; tapping it
        // dismisses, and the dismiss listener then reports onCancel.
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
                // Marked as clicked before dismiss so the dismiss listener does not call onCancel
                // a second time.
                clicked = true;
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
        titleTextView = contentView.findViewById(R.id.title_text);

        listView = contentView.findViewById(R.id.list);
        // The list's rows come from the options given to the constructor; the position passed to
        // onItemClick indexes that list.
        listView.setAdapter(new BottomPopuAdapter(context, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked = true;
                if (listener != null) {
                    listener.onItemClick(position, id);
                }
                dismiss();
            }
        });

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
                //如果用户点击了选项则执行点击逻辑, 否则为点击了取消, 执行取消逻辑
                if (!clicked && listener != null) {
                    // Reached on outside taps, the touch view or back, that is, on dismissals that
                    // did not pass through an item or the bottom text.
                    listener.onCancel();
                }
                // The window alpha returns to full 200 ms after dismissal, posted on the thread
                // that runs onDismiss.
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
        clicked = false;
        // Anchored to the decor view with bottom gravity and zero offsets, so the popup sits at
        // the bottom centre of the Activity window.
        showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        backgroundAlpha(0.65f, activity);
    }

    public void setTitle(String title) {
        if (title != null && title.length() > 0) {
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(title);
        } else {
            // INVISIBLE keeps the title's space in the layout, so the panel height does not change
            // without a title.
            titleTextView.setVisibility(View.INVISIBLE);
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onCancel();

        void onItemClick(int position, long id);
    }

    public void backgroundAlpha(float brightness, Activity activity) {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = brightness;
        activity.getWindow().setAttributes(layoutParams);

    }
}
