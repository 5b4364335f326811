// Stand-in for the Umeng push SDK's com.umeng.message.UmengNotifyClickActivity (not served): the
// activity a push notification's tap opens. Once created (after the subclass's onCreate has set
// its content) it hands its launching intent to onMessage.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UmengNotifyClickActivity extends Activity {

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onMessage(getIntent());
    }

    public void onMessage(Intent intent) {
    }
}
