/*
 * Plays a local file whose path arrives as an intent extra, in a VideoView with a MediaController.
 * An audio type shows a background image in place of the picture. Playback starts in onStart, and
 * the screen finishes when playback completes or the back key is released.
 */
package com.velrolia.yangnong.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;

import java.io.File;

public class VideoPlayerActivity extends BaseActivity {

  private VideoView mVideoView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_video_player);
    mVideoView = findViewById(R.id.video_view);
    MediaController mediaController = new MediaController(this) {
      @Override
      public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
      }
    };
    mVideoView.setMediaController(mediaController);

    Intent intent = getIntent();
    String path = intent.getStringExtra(getString(R.string.extra_media_path));
    String type = intent.getStringExtra(getString(R.string.extra_media_type));
    // With no path, a toast is shown and setup stops before any URI is set, but onStart still
    // calls start() on the view.
    if (path == null) {
      Toast.makeText(this, "无法播放", Toast.LENGTH_SHORT).show();
      return;
    }
    if (type != null && type.equals("audio/*")) {
      mVideoView.setBackgroundResource(R.drawable.audio_player_bitmap);
    }
    mVideoView.setVideoURI(Uri.fromFile(new File(path)));
    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        finish();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // start() runs on every onStart, so playback also starts again when the screen comes back into
    // view.
    mVideoView.start();
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The screen finishes on release of the back key, not on press.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      finish();
      return true;
    } else {
      return super.onKeyUp(keyCode, event);
    }
  }

  @Override
  public boolean isLastTask() {
    return false;
  }
}
