/*
 * Handles a tapped push notification. UmengNotifyClickActivity delivers the intent to onMessage,
 * which parses the "body" extra as JSON into a UMessage and shows the raw body text. Based on the
 * message's after_open value, it then posts one call on the app-wide click handler from
 * App.getInstance() to open a URL, open an activity, run a custom action or launch the app.
 * Because startActivity is overridden to finish this screen, whatever the handler launches
 * replaces it.
 */
package com.velrolia.yangnong.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.velrolia.yangnong.App;
import com.velrolia.yangnong.R;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.UmengNotifyClickActivity;
import com.umeng.message.entity.UMessage;

import org.json.JSONObject;

public class PushNotifyClickActivity extends UmengNotifyClickActivity {

  private static String TAG = PushNotifyClickActivity.class.getName();
  /**
   * Reset on each onMessage and read later by the posted runnables on the UI thread.
   */
  private UMessage mUMessage;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.upush_notification);
  }

  @Override
  public void onMessage(Intent intent) {
    super.onMessage(intent);
    String info = intent.getStringExtra("body");
    Log.i(TAG, String.valueOf(info));
    mUMessage = null;
    try {
       // A missing or empty body, or a parse failure, leaves mUMessage null.
       if (!TextUtils.isEmpty(info)) {
        JSONObject object = new JSONObject(info);
        mUMessage = new UMessage(object);
        // runOnUiThread runs the update at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(() -> {
          TextView textView = findViewById(R.id.notification_text);
          textView.setText(info);
        });
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // No message could be parsed, so there is nothing to dispatch
    if (mUMessage == null) {
      return;
    }

    // after_open is matched exactly. A value matching none of the four strings dispatches nothing,
    // and only one branch can match.
    if (TextUtils.equals("go_url", mUMessage.after_open)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The handler is fetched from the App singleton when the runnable runs, not when
          // onMessage is called.
          UmengNotificationClickHandler notificationClickHandler = App.getInstance().getNotificationClickHandler();
          notificationClickHandler.openUrl(PushNotifyClickActivity.this, mUMessage);
        }
      });
    }

    if (TextUtils.equals("go_activity", mUMessage.after_open)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          UmengNotificationClickHandler notificationClickHandler = App.getInstance().getNotificationClickHandler();
          notificationClickHandler.openActivity(PushNotifyClickActivity.this, mUMessage);
        }
      });

    }

    if (TextUtils.equals("go_custom", mUMessage.after_open)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          UmengNotificationClickHandler notificationClickHandler = App.getInstance().getNotificationClickHandler();
          notificationClickHandler.dealWithCustomAction(PushNotifyClickActivity.this, mUMessage);
        }
      });
    }

    if (TextUtils.equals("go_app", mUMessage.after_open)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          UmengNotificationClickHandler notificationClickHandler = App.getInstance().getNotificationClickHandler();
          notificationClickHandler.launchApp(PushNotifyClickActivity.this, mUMessage);
        }
      });
    }
  }

  @Override
  public void startActivity(Intent intent, Bundle options) {
    super.startActivity(intent, options);
    // Finishes this screen after each start, including starts made by the click handler.
    finish();
  }
}
