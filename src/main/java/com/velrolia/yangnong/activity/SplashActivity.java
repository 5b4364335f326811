/*
 * Forwards to a deep link and then closes. If the push custom extra holds a URI starting with the
 * scheme prefix, it opens that URI with all incoming extras; otherwise it opens the main scheme
 * URI from Config. The startActivity override finishes the splash screen.
 */
package com.velrolia.yangnong.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;

public class SplashActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    String target = getIntent().getStringExtra(getString(R.string.push_key_custom));
    // A null target or one with another prefix falls back to the main scheme, and in that case no
    // extras are copied.
    if (target != null && target.startsWith(getString(R.string.scheme_prefix))) {
      if (getIntent().getExtras() != null) {
        intent.putExtras(getIntent().getExtras());
      }
    } else {
      // Config.getResValue is given the scheme_main string resource as its default.
      target = Config.getResValue(this, "scheme_main", getString(R.string.scheme_main));
    }
    intent.setData(Uri.parse(target));
    startActivity(intent);
  }

  @Override
  public void startActivity(Intent intent, Bundle options) {
    super.startActivity(intent, options);
    finish();
  }
}
