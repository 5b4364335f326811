/*
 * Lets a developer pick a backend environment and edit its main URL. Pressing done saves both
 * through DevConfigUtils, clears the app's HTTP API object, and restarts at the login screen.
 * Choosing an environment radio button replaces the URL field with that environment's default from
 * Config, so a custom URL has to be typed after the choice. The device token is shown for reading
 * only.
 */
package com.velrolia.yangnong.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.orhanobut.logger.Logger;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.LoginUtils;

public class DevConfigActivity extends BaseActivity {
    private EditText mUrlEditText;
    /**
     * Starts as the env shown checked, so pressing done without a change keeps it.
     */
    private int mSelectedEnv = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_config);


        mUrlEditText = findViewById(R.id.edit_text_url);
        // The field starts from the saved URL, not from the environment's default.
        mUrlEditText.setText(DevConfigUtils.getMainUrl(this));

        RadioGroup mRadioGroup = findViewById(R.id.radio_group_env);
        Button btn_done = findViewById(R.id.button_done);

        btn_done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is saved exactly as typed, even if it no longer matches the chosen
                // environment.
                DevConfigUtils.setMainUrl(DevConfigActivity.this, mUrlEditText.getText().toString());
                DevConfigUtils.setEnv(DevConfigActivity.this, mSelectedEnv);
                App.getInstance().setHttpApi(null);
                Intent intent = new Intent();
                intent.setClass(DevConfigActivity.this, LoginActivity.class);
                DevConfigActivity.this.startActivity(intent);
                DevConfigActivity.this.finish();
            }
        });

        TextView deviceToken = findViewById(R.id.text_device_token);
        deviceToken.setText(LoginUtils.getDevicesToken(this));

        // Set before the listener is attached, so the initial check does not trigger
        // onCheckedChanged and overwrite the saved URL in the field.
        mSelectedEnv = Config.getEnvType(this);
        mRadioGroup.check(getIdWithEnv(Config.getEnvType(this)));
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Logger.d("onCheckedChanged:" + checkedId);
                mSelectedEnv = getEnvWithId(checkedId);
                mUrlEditText.setText(Config.getMainUrl(DevConfigActivity.this, getEnvWithId(checkedId)));
            }
        });
    }

    /**
     * Maps environment codes 1 to 8 to their radio buttons; any other code gives 0.
     */
    private int getIdWithEnv(int env) {
        switch (env) {
            case 4:
                return R.id.radio_button_pro;
            case 1:
                return R.id.radio_button_dev;
            case 2:
                return R.id.radio_button_fat;
            case 3:
                return R.id.radio_button_uat;
            case 5:
                return R.id.radio_button_local;
            case 6:
                return R.id.radio_button_yn;
            case 7:
                return R.id.radio_button_beta;
            case 8:
                return R.id.radio_button_tools;
        }

        return 0;
    }

    /**
     * Inverse of getIdWithEnv; an unknown button id gives environment 0.
     */
    private int getEnvWithId(int id) {
        switch (id) {
            case R.id.radio_button_pro:
                return 4;
            case R.id.radio_button_dev:
                return 1;
            case R.id.radio_button_fat:
                return 2;
            case R.id.radio_button_uat:
                return 3;
            case R.id.radio_button_local:
                return 5;
            case R.id.radio_button_yn:
                return 6;
            case R.id.radio_button_beta:
                return 7;
            case R.id.radio_button_tools:
                return 8;
        }

        return 0;
    }
}
