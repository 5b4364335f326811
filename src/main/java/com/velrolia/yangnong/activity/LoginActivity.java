/*
 * Runs the sign-in screen. It collects a login name and password, works out which tenant the
 * account belongs to, and puts a slider captcha in front of submission. It then authorizes,
 * fetches the user profile, and hands off to a hybrid page through a VIEW intent. In SaaS mode the
 * phone number triggers a tenant lookup: one tenant is used directly, while several lead to a
 * project lookup and a bottom-sheet picker; otherwise the tenant comes from the current Config.
 * State shared between the Retrofit callbacks is tenantId (persisted through LoginUtils on every
 * set), selectProjectBean, and isNeedLoginAuth, which a startup request sets and profile later
 * reads. The call chain is login, captcha success, authorize, profile, startHybridActivity, and
 * each startActivity also finishes this screen.
 */
package com.velrolia.yangnong.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.luozm.captcha.Captcha;
import com.orhanobut.logger.Logger;
import com.velrolia.yangnong.App;
import com.velrolia.yangnong.Config;
import com.velrolia.yangnong.R;
import com.velrolia.yangnong.adatper.TenantsAdapter;
import com.velrolia.yangnong.base.BaseActivity;
import com.velrolia.yangnong.bean.AuthorizeBean;
import com.velrolia.yangnong.bean.HttpBaseResponse;
import com.velrolia.yangnong.bean.ModuleOptionsItemBean;
import com.velrolia.yangnong.bean.ProfileBean;
import com.velrolia.yangnong.bean.ProjectBean;
import com.velrolia.yangnong.utils.DevConfigUtils;
import com.velrolia.yangnong.utils.LoginUtils;
import com.velrolia.yangnong.utils.PermissionsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements TextWatcher for the phone field and View.OnClickListener for the clear, activate,
 * test and tenant-picker views, so onTextChanged and onClick below serve several widgets at once.
 */
public class LoginActivity extends BaseActivity implements TextWatcher, View.OnClickListener {
    private EditText mPhoneNumberEditText;
    private EditText mPasswordEditText;
    private CheckBox mPasswordImage;
    private Button testBtn;
    private ImageView mClearPhone;
    private Button mLoginButton;
    private Button mActivatedBtn;
    private Button forgetPasswordButton;
    private TextView textNamePark;

    private ImageView selectTenant;
    private TextView tenantName;
    private BottomSheetDialog bottomSheetDialog;
    private Spinner tenantSpinner;
    private TenantsAdapter adapter;
    private PermissionsManager mPermissionsManager;
    private ProjectBean selectProjectBean;
    private Button selectBtn;
    /**
     * Created when the activity is constructed, so delayed captcha and activation steps posted
     * through it run on the UI thread that owns the dialogs and views.
     */
    Handler handler = new Handler();
    Random random = new Random();
    /**
     * Starts as true and changes only when the module-option response carries the matching item,
     * so a failed or empty request leaves it true; profile reads it to choose between the
     * phone-validation page and the password-edit page.
     */
    boolean isNeedLoginAuth = true;
    /**
     * Keys 0 to 9 match the range of random.nextInt(10), so every drawn index has a captcha image;
     * adding images means widening both the map and the bound.
     */
    Map<Integer, Integer> captchaImg = new HashMap<Integer, Integer>() {{
        put(0, R.drawable.captcha_0);
        put(1, R.drawable.captcha_1);
        put(2, R.drawable.captcha_2);
        put(3, R.drawable.captcha_3);
        put(4, R.drawable.captcha_4);
        put(5, R.drawable.captcha_5);
        put(6, R.drawable.captcha_6);
        put(7, R.drawable.captcha_7);
        put(8, R.drawable.captcha_8);
        put(9, R.drawable.captcha_9);
    }};

    /**
     * Holds the tenant used by authorize in SaaS mode; it starts at "0" and is replaced by
     * searchTenantIds, the picker or hideTenantBar.
     */
    private String tenantId = "0";


    public String getTenantId() {
        return tenantId;
    }

    /**
     * Persists through LoginUtils before updating the field, so the stored value and the in-memory
     * value are kept equal on every change, including "" and null from the clearing paths.
     */
    public void setTenantId(String tenantId) {

        LoginUtils.setTenantId(this,tenantId);
        this.tenantId = tenantId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Config config = Config.GetCurConfig();
        boolean isSaas = config.isSaas();
        setContentView(R.layout.activity_login);
        mActivatedBtn = findViewById(R.id.button_activated);
        forgetPasswordButton = findViewById(R.id.button_forget_password);
        // Fires asynchronously before the buttons below are wired; the response may toggle
        // mActivatedBtn and forgetPasswordButton, which is why both are looked up before this
        // call.
        this.getModuleOptionItems();
        textNamePark = findViewById(R.id.text_name_park);
        String namePark = "";
        if (!TextUtils.isEmpty(namePark)) {
            textNamePark.setText(namePark);
        }
        tenantName = findViewById(R.id.tenantName);
        selectTenant = findViewById(R.id.selectTenant);
        tenantName.setOnClickListener(this);
        selectTenant.setOnClickListener(this);


        mPhoneNumberEditText = findViewById(R.id.edit_text_phone_number);
        mPhoneNumberEditText.addTextChangedListener(this);
        mPasswordEditText = findViewById(R.id.edit_text_password);

        // SaaS logins use a phone keypad and need tenant resolution; other builds accept free text
        // and enable the password field immediately, because the tenant comes from Config.
        if (isSaas) {
            mPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            mPhoneNumberEditText.setHint(R.string.hint_login_phone);
        } else {
            mPhoneNumberEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            mPhoneNumberEditText.setHint(R.string.hint_login_phone_number);
            mPasswordEditText.setEnabled(true);
        }

        // A separate watcher for the password, because the activity's own watcher is attached to
        // the phone field and also triggers tenant lookups; here only the clear icon and
        // login-button state are refreshed.
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePhoneClearIcon();
                updateLoginButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mPasswordImage = findViewById(R.id.password_image);
        testBtn = findViewById(R.id.test);
        testBtn.setText("租户id:" + "0");
        testBtn.setOnClickListener(this);
        addListener();
        mClearPhone = findViewById(R.id.clear_phone);
        mClearPhone.setOnClickListener(this);

        mLoginButton = findViewById(R.id.button_login);
        // Starts disabled; updateLoginButtonState enables it only once both the phone and password
        // fields are non-empty.
        mLoginButton.setEnabled(false);

        mActivatedBtn.setOnClickListener(this);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        // 已经登录过，加载上次登录的账号
        String lastUserName = LoginUtils.getUserName(this);
        // Setting the text here fires onTextChanged, so a saved 11-character name in SaaS mode
        // also schedules a tenant lookup.
        if (lastUserName != null && lastUserName.length() > 0) {
            mPhoneNumberEditText.setText(lastUserName);
            mPasswordEditText.requestFocus();
        } else {
            mPhoneNumberEditText.requestFocus();
        }
        // Both developer buttons are hidden, so their click paths (startConfigActivity,
        // testActivity) run only if their visibility is changed.
        Button configButton = findViewById(R.id.button_config);
        configButton.setVisibility(View.GONE);
        testBtn.setVisibility(View.GONE);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConfigActivity();
            }
        });
        forgetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the Config main URL in production and the developer-configured URL
                // otherwise; the path is appended with no separator, so the base URL supplies any
                // trailing slash.
                String mainUrl = Config.getMainUrl(LoginActivity.this);
                if (!Config.isProEnv(LoginActivity.this)) {
                    mainUrl = DevConfigUtils.getMainUrl(LoginActivity.this);
                }

                startHybridActivity(mainUrl + "user/password/");
            }
        });
    }

    /**
     * Loads module options and looks for one fixed option id; if its itemValue is "1", the
     * activate and forgot-password buttons are shown and isNeedLoginAuth stays true, and any other
     * value hides them and clears the flag.
     */
    public void getModuleOptionItems() {
        App.getInstance().getHttpApi().getModuleOptionItems().enqueue(new Callback<HttpBaseResponse<List<ModuleOptionsItemBean>>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<List<ModuleOptionsItemBean>>> call, Response<HttpBaseResponse<List<ModuleOptionsItemBean>>> response) {
                Log.d("success", "onResponse: " + response);
                HttpBaseResponse<List<ModuleOptionsItemBean>> body = response.body();
                if (body == null) {
                    return;
                }
                // A non-"0" code shows the server message and leaves the flag and buttons
                // untouched.
                if (!Objects.equals(body.getCode(), "0")) {
                    Toast.makeText(LoginActivity.this, body.getMsg(), Toast.LENGTH_LONG).show();
                    return;
                }
                // Null entries are skipped and only the first match is used; if no entry has the
                // id, nothing changes.
                body.getData().stream().filter(Objects::nonNull).filter(bean -> Objects.equals(bean.getId(), "11300101004")).findFirst().ifPresent(bean -> {
                    if (Objects.equals(bean.getItemValue(), "1")) {
                        isNeedLoginAuth = true;
                        mActivatedBtn.setVisibility(View.VISIBLE);
                        forgetPasswordButton.setVisibility(View.VISIBLE);
                    } else {
                        isNeedLoginAuth = false;
                        mActivatedBtn.setVisibility(View.GONE);
                        forgetPasswordButton.setVisibility(View.GONE);
                    }
                });
            }

            // Network failure is only logged, so the defaults from onCreate remain.
            @Override
            public void onFailure(Call<HttpBaseResponse<List<ModuleOptionsItemBean>>> call, Throwable t) {
                Log.d("error", "onFailure: " + t);
            }
        });
    }

    /**
     * Wires the password-visibility checkbox and the events on the phone field that trigger tenant
     * lookup.
     */
    public void addListener() {
        // Checked shows the password as plain text; unchecked restores masking.
        mPasswordImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mPasswordEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    mPasswordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        // Returning false lets the IME perform its default handling of the action after the lookup
        // has been started.
        mPhoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // 输入完成时获取租户列表
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchTenantIds();
                }
                return false;
            }
        });

        // Registered only outside SaaS mode; losing focus with a non-blank phone field calls
        // searchTenantIds.
        if (!Config.GetCurConfig().isSaas()) {
            mPhoneNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        if (TextUtils.isEmpty(mPhoneNumberEditText.getText().toString().trim())) {
                            return;
                        }
                        searchTenantIds();
                    }
                }
            });
        }


    }

    /**
     * Builds the tenant bottom sheet once and caches it; tenantSpinner and selectBtn exist only
     * after the first call, so getProjects must call this before touching the spinner.
     */
    private BottomSheetDialog getTenantBottomSheet() {
        if (bottomSheetDialog == null) {
            bottomSheetDialog = new BottomSheetDialog(this);
            View view = getLayoutInflater().inflate(R.layout.custom_tenants_select, null);
            bottomSheetDialog.setContentView(view);
            tenantSpinner = view.findViewById(R.id.spinner);
            selectBtn = view.findViewById(R.id.select_btn);
            // Confirming the sheet applies the current selectProjectBean: it shows its name and
            // the picker icon, stores its tenant id, then enables and focuses the password field.
            selectBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no selection the sheet is just dismissed and the tenant stays as it
                    // was.
                    if (selectProjectBean != null) {
                        tenantName.setText(selectProjectBean.getName());
                        selectTenant.setVisibility(View.VISIBLE);
                        setTenantId(selectProjectBean.getTenantId());
                        mPasswordEditText.setEnabled(true);
                        mPasswordEditText.requestFocus();
                    }
                    bottomSheetDialog.dismiss();
                }
            });

        }
        return bottomSheetDialog;
    }

    /*
    获取租户列表
     */
    public void searchTenantIds() {

        // Tenant lookup applies only to SaaS mode; other modes take the tenant from Config in
        // authorize.
        if (!Config.GetCurConfig().isSaas()) {
            return;
        }
        // The HUD started here is stopped in each branch except the multi-tenant one, where
        // getProjects stops it when its own request returns.
        startHudAnimatedWithStr("信息获取中...");


        String phone = mPhoneNumberEditText.getText().toString();
        App.getInstance().getHttpApi().getTenantList(phone).enqueue(new Callback<HttpBaseResponse<List<String>>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<List<String>>> call, Response<HttpBaseResponse<List<String>>> response) {

                if (response.body() == null) {
                    stopHudAnimated();
                    return;
                }
                if (response.body().isSuccessful()) {
                    List<String> tenantIds = response.body().getData();

                    // A single tenant needs no picker: the bar is hidden and that id is used
                    // directly.
                    if (tenantIds != null && tenantIds.size() == 1) {
                        stopHudAnimated();
                        hideTenantBar();
                        // Must follow hideTenantBar, which resets tenantId to "" and would
                        // otherwise erase this value.
                        setTenantId(tenantIds.get(0));
                        mPasswordEditText.setEnabled(true);
                    } else if ((tenantIds != null && tenantIds.size() > 1)) {
                        getProjects(tenantIds);
                    } else if (tenantIds == null || tenantIds != null && tenantIds.size() == 0) {
                        showHudInfoWithStr("手机号不存在");
                        hideTenantBar();
                    }
                } else {
                    // isSuccessful on the body reflects the server's business result, not the HTTP
                    // status; its message is shown as given.
                    showHudFailedWithStr(response.body().getMsg());
                }
            }

            @Override
            public void onFailure(Call<HttpBaseResponse<List<String>>> call, Throwable t) {

                // On a network failure the HUD is stopped and any previously chosen tenant is
                // cleared, so the user must look up again.
                Log.d("TAG", "onFailure: ");
                stopHudAnimated();
                showHudInfoWithStr("请求失败, 请重试");

                hideTenantBar();
            }
        });

    }

    /**
     * Clears the tenant id to "" and hides both the tenant name and the picker icon.
     */
    private void hideTenantBar() {
        setTenantId("");
        tenantName.setVisibility(View.GONE);
        selectTenant.setVisibility(View.GONE);

    }


    /**
     * Requires a non-empty list (searchTenantIds passes only lists with more than one id); the ids
     * are joined with commas for a single request and the result is resolved to a direct choice or
     * the picker.
     */
    public void getProjects(List<String> tenantIds) {
        StringBuilder idsBuilder = new StringBuilder();
        for (String id : tenantIds) {
            idsBuilder.append(id + ",");
        }
        String joinedIds = idsBuilder.toString();
        // Drops the trailing comma, so ["a","b"] becomes "a,b," and then "a,b".
        String ids = joinedIds.substring(0, joinedIds.length() - 1);
        App.getInstance().getHttpApi().getProjectInfos(ids).enqueue(new Callback<HttpBaseResponse<List<ProjectBean>>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<List<ProjectBean>>> call, Response<HttpBaseResponse<List<ProjectBean>>> response) {
                stopHudAnimated();

                // This checks the HTTP status, unlike the other callbacks, which check the body.
                if (!response.isSuccessful()) {
                    showHudInfoWithStr("请求失败, 请重试");
                    return;
                }
                // A null data list is treated like an unknown number: the tenant is cleared.
                List<ProjectBean> projects = response.body().getData();
                if (projects == null) {
                    showHudInfoWithStr("手机号不存在");
                    setTenantId("");
                    return;
                }

                // One project is taken without showing the picker, and selectProjectBean is set so
                // the rest of the screen sees the same choice.
                if (projects.size() == 1) {
                    selectProjectBean = projects.get(0);
                    setTenantId(selectProjectBean.getTenantId());
                    mPasswordEditText.setEnabled(true);
                } else if (projects.size() > 1) {
                    getTenantBottomSheet();
                    adapter = new TenantsAdapter(LoginActivity.this, projects);
                    tenantSpinner.setAdapter(adapter);
                    // Each spinner selection replaces selectProjectBean; the choice is applied
                    // only when the sheet's select button is pressed.
                    tenantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            selectProjectBean = projects.get(position);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                            // Stops the HUD again if the spinner reports no selection.
                            stopHudAnimated();
                        }
                    });
                    bottomSheetDialog.show();
                }
            }

            @Override
            public void onFailure(Call<HttpBaseResponse<List<ProjectBean>>> call, Throwable t) {
                stopHudAnimated();
                showHudInfoWithStr("请求失败, 请重试");
            }
        });
    }


    /**
     * Activity's one-argument startActivity forwards to this overload, so every navigation from
     * this screen (config, hybrid, activation) also closes the login activity.
     */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        finish();
    }

    /**
     * In SaaS mode the login name must pass isPhoneNumber first; the captcha dialog is then shown,
     * and only its success path goes on to authorize.
     */
    private void login() {
        Config config = Config.GetCurConfig();
        if (config.isSaas()) {
            // Other modes skip the format check, because their login name may be free text.
            if (!isPhoneNumber(mPhoneNumberEditText.getText().toString())) {
                showHudFailedWithStr(getString(R.string.error_phone_number_incorrect));
                return;
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(R.layout.dialog_captcha);
        AlertDialog dialog = builder.create();
        dialog.show();
        Captcha captcha = dialog.findViewById(R.id.captcha);
        // Picks one of the ten captcha images at random, for example index 7 maps to captcha_7.
        int index = this.random.nextInt(10);
        captcha.setBitmap(captchaImg.get(index));
        captcha.setSeekBarStyle(R.drawable.captcha_seekbar, R.drawable.captcha_thumb);
        // The strings returned by these callbacks are the messages the captcha view displays; the
        // real work is posted to the handler.
        captcha.setCaptchaListener(new Captcha.CaptchaListener() {
            @Override
            public String onAccess(long time) {

                // Waits one second so the success message stays visible, then dismisses the dialog
                // and authorizes with the field contents as they are at that moment.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        authorize(mPhoneNumberEditText.getText().toString(), mPasswordEditText.getText().toString());
                    }
                }, 1000);
                return "验证通过,耗时" + time + "毫秒";
            }

            @Override
            public String onFailed(int failCount) {
                // After a failure, a new random image is loaded and the slider is reset one second
                // later; the same image can be drawn again.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = random.nextInt(10);
                        captcha.setBitmap(captchaImg.get(index));
                        captcha.reset(true);
                    }
                }, 1000);
                return "验证失败,请重试";
            }

            // Only supplies the message text; this callback sends no request.
            @Override
            public String onMaxFailed() {
                return "验证失败,帐号已封锁";
            }
        });
    }


    /**
     * Hides the clear button when the phone field is empty; it is also run from the password
     * watcher, so it is refreshed on edits to either field.
     */
    private void updatePhoneClearIcon() {
        if (TextUtils.isEmpty(mPhoneNumberEditText.getText())) {
            mClearPhone.setVisibility(View.GONE);
        } else {
            mClearPhone.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The login button needs both fields non-empty; the content is not checked here, because login
     * validates the phone format and the captcha.
     */
    private void updateLoginButtonState() {
        if (TextUtils.isEmpty(mPhoneNumberEditText.getText()) ||
                TextUtils.isEmpty(mPasswordEditText.getText())) {
            mLoginButton.setEnabled(false);
        } else {
            mLoginButton.setEnabled(true);
        }
    }

    /**
     * Fetches the profile with the new bearer token, stores it as JSON, and then routes the user.
     * Login info (phone, token and the refresh and expire times) is saved before opening the main
     * page or, when isNeedLoginAuth is false, the password-edit page; on the phone-validation path
     * it is not saved.
     */
    private void profile(String token, String phoneNumber, AuthorizeBean authorizeBean) {
        App.getInstance().getHttpApi().profile(LoginUtils.getBearerToken(token))
                .enqueue(new Callback<HttpBaseResponse<ProfileBean>>() {
                    @Override
                    public void onResponse(Call<HttpBaseResponse<ProfileBean>> call, Response<HttpBaseResponse<ProfileBean>> response) {
                        stopHudAnimated();
                        if (response.body() == null) {
                            showHudFailedWithStr(getString(R.string.error_no_success));
                            return;
                        }
                        if (response.body().isSuccessful()) {
                            ProfileBean profile = response.body().getData();
                            // The whole profile is stored through LoginUtils even when a password
                            // change is required next.
                            String userInfo = new Gson().toJson(profile);
                            LoginUtils.setUserInfo(LoginActivity.this, userInfo);

                            // userType 为 0 且仍在使用默认密码时，引导修改密码
                            if (profile.getUserType() == 0 && profile.isDefPasswordFlag()) {
                                String mainUrl = Config.getMainUrl(LoginActivity.this);
                                // When the login-auth option is off, the session is saved and the
                                // user goes straight to editing the default password.
                                if (!isNeedLoginAuth) {
                                    LoginUtils.setInfo(LoginActivity.this, phoneNumber, token, authorizeBean.getRefreshTime(),
                                            authorizeBean.getExpireTime());
                                    startHybridActivity(mainUrl + "user/password/edit");
                                } else {

                                    startHybridActivity(mainUrl + "user/validphone?mobile=" + phoneNumber);
                                }
                            } else {
                                LoginUtils.setInfo(LoginActivity.this, phoneNumber, token, authorizeBean.getRefreshTime(),
                                        authorizeBean.getExpireTime());
                                startHybridActivity(null);
                            }
                        } else {
                            showHudFailedWithStr(response.body().getMsg());
                        }
                    }

                    @Override
                    public void onFailure(Call<HttpBaseResponse<ProfileBean>> call, Throwable t) {
                        // DNS failures are replaced by the no-internet message; any other
                        // exception message, or null, is shown as it is.
                        Logger.d("authorize:onFailure:" + t.getMessage() + t.getCause());
                        String msg = t.getMessage();
                        if (msg != null) {
                            if (msg.startsWith("Unable to resolve host")) {
                                msg = getString(R.string.error_no_internet);
                            }
                        }
                        showHudFailedWithStr(msg);
                    }
                });
    }

    /**
     * Sends the login name, password, device value 1 and the tenant id, and then passes the
     * returned token to profile; a failure code opens the activation page after a delay.
     */
    private void authorize(String phoneNumber, String password) {
        startHudAnimatedWithStr(getString(R.string.hud_login));
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("loginName", phoneNumber);
        parameters.put("password", password);
        parameters.put("device", 1);
        Config config = Config.GetCurConfig();
        // SaaS mode uses the tenant picked on this screen; other modes use the tenant fixed in
        // Config, which is also persisted through setTenantId below.
        String tenantId = "";
        if (config.isSaas()) {
            tenantId = this.getTenantId();
        } else {
            tenantId = Config.GetCurConfig().getTenantId();
        }
        parameters.put("tenantId", tenantId);
        setTenantId(tenantId);
        App.getInstance().getHttpApi().authorize(parameters).enqueue(new Callback<HttpBaseResponse<AuthorizeBean>>() {
            @Override
            public void onResponse(Call<HttpBaseResponse<AuthorizeBean>> call, Response<HttpBaseResponse<AuthorizeBean>> response) {
                stopHudAnimated();
                if (response.body() == null) {
                    showHudFailedWithStr(getString(R.string.error_no_success));
                    return;
                }
                if (response.body().isSuccessful()) {
                    AuthorizeBean authorizeBean = response.body().getData();
                    String token = authorizeBean.getToken();
                    Log.d("authorizeBean", "onResponse: " + authorizeBean.getExpireTime()
                    );
                    // The HUD stopped above is not restarted for the profile request; profile
                    // stops it again in its own response.
                    profile(token, phoneNumber, authorizeBean);
                } else {
                    showHudFailedWithStr(response.body().getMsg());
                    // 未激活，跳转到激活页面
                    if (response.body().getCode().equals("20023")) {
                        // Waits two seconds so the server message shown above is seen before the
                        // activation page opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                activatedAccount();
                            }
                        }, 2000);
                    }
                }
            }

            @Override
            public void onFailure(Call<HttpBaseResponse<AuthorizeBean>> call, Throwable t) {
                Logger.d("authorize:onFailure:" + t.getMessage() + t.getCause());
                String msg = t.getMessage();
                if (msg != null) {
                    if (msg.startsWith("Unable to resolve host")) {
                        msg = getString(R.string.error_no_internet);
                    }
                }
                showHudFailedWithStr(msg);
            }
        });
    }

    /**
     * Returns true only for exactly 11 digits: "12345678901" passes, while "1234567890" (10
     * digits) and "123-4567890" fail.
     */
    private boolean isPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        return phoneNumber.matches("^\\d{11}$");
    }

    private void startConfigActivity() {
        Intent intent = new Intent();
        intent.setClass(this, DevConfigActivity.class);
        startActivity(intent);
    }

    /**
     * Opens the deep-link scheme from the resource value "scheme_main", falling back to the
     * bundled string. Any extras this activity was started with are copied into the new intent,
     * and a non-null customUrl is added under the custom-URL extra key; null opens the scheme's
     * default page.
     */
    private void startHybridActivity(String customUrl) {
        String schemeMain = Config.getResValue(this,"scheme_main",  getString(R.string.scheme_main));
        Uri uri = Uri.parse(schemeMain);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // 如果传递intent参数，则复制到下一个页面
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        if (customUrl != null) {
            intent.putExtra(getString(R.string.extra_key_custom_url), customUrl);
        }
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs for the phone field only: it refreshes the clear icon and the login button, enables or
     * disables the password outside SaaS mode, and schedules a tenant lookup.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updatePhoneClearIcon();
        updateLoginButtonState();
        // 非 SaaS 模式下，手机号为空时禁用密码输入框
        if (!Config.GetCurConfig().isSaas()) {
            if (!TextUtils.isEmpty(mPhoneNumberEditText.getText().toString().trim())) {
                mPasswordEditText.setEnabled(true);
            } else {
                mPasswordEditText.setEnabled(false);
            }
        }
        Log.d("TAG", "onTextChanged: " + s.toString());
        // Triggers when the text reaches exactly 11 characters, for example on typing the last
        // digit; the 200 ms delay posts the lookup after the current edit, and each new
        // 11-character value schedules another lookup.
        if (Config.GetCurConfig().isSaas() && s.toString().length() == 11) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchTenantIds();
                }
            },200);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onTest(View view) {
    }

    /**
     * Handles the test, activate, clear-phone and tenant-picker views registered in onCreate; any
     * exception thrown while handling a click is caught and dropped.
     */
    @Override
    public void onClick(View v) {
        System.out.println("Vi.d" + v.getId());
        try {
            switch (v.getId()) {
                case R.id.test:
                    testActivity();
                    break;
                case R.id.button_activated:
                    activatedAccount();
                    break;

                // Clearing the phone also resets every piece of tenant state (name, id, picker
                // icon, selection and the adapter's list) and empties and disables the password,
                // so the next number starts a fresh lookup.
                case R.id.clear_phone:
                    mPhoneNumberEditText.setText("");

                    tenantName.setText("");
                    setTenantId(null);
                    selectTenant.setVisibility(View.GONE);
                    selectProjectBean = null;
                    if (adapter != null) {
                        adapter.setProjectBeansList(new ArrayList<>());
                        adapter.notifyDataSetChanged();
                    }
                    mPasswordEditText.setEnabled(false);
                    mPasswordEditText.setText("");
                    break;
                // Reopens the sheet that getProjects built; the picker icon becomes visible only
                // after a selection is confirmed from that sheet.
                case R.id.selectTenant:
                    bottomSheetDialog.show();

                    break;
                default:
                    break;
            }
        } catch (Exception e) {

        }

    }

    /**
     * Chooses the base URL in the same way as the forgot-password handler and opens the activation
     * page; it is reached from the activate button or after the delayed failure code in authorize.
     */
    private void activatedAccount() {
        String mainUrl = Config.getMainUrl(LoginActivity.this);
        if (!Config.isProEnv(LoginActivity.this)) {
            mainUrl = DevConfigUtils.getMainUrl(LoginActivity.this);
        }

        startHybridActivity(mainUrl + "user/activated");
    }

    /**
     * Creates the permissions manager lazily on first request and returns the same instance
     * afterwards.
     */
    public PermissionsManager getPermissionsManager() {
        if (mPermissionsManager == null) {
            mPermissionsManager = new PermissionsManager(this);
        }
        return mPermissionsManager;
    }


    //    测试用方法
    public void testActivity() {
        // Shows the stored device token on the hidden test button; an exception is rethrown
        // unchanged, so the catch adds no handling.
        try {
            String token = LoginUtils.getDevicesToken(LoginActivity.this);
            testBtn.setText(token);
        } catch (Exception e) {
            throw e;
        }

    }
}
