/*
 * Edits the server, account and password used for login and stores them in the default
 * SharedPreferences under the keys server, account and password. onCreate fills the fields from
 * those keys, and onViewClick writes them back on save.
 */
package com.example.main;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.dorralin.app.R;

/**
 * 登录设置：服务器地址、账号、密码，保存在默认的SharedPreferences里
 */
public class SettingActivity extends Activity {
	public static final String DEFAULT_PSWD = "123456";
	private static final String DEFAULT_SERVER = "www.qualerex.com";
	private static final String DEFAULT_ACCOUNT = "demo@mail.example";

	private EditText mServerET = null;
	private EditText mAccountET = null;
	private EditText mPswdET = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);

		mServerET = (EditText) findViewById(R.id.et_server);
		mAccountET = (EditText) findViewById(R.id.et_account);
		mPswdET = (EditText) findViewById(R.id.et_pswd);

		// 显示当前的登录参数，未设置时显示登录时用的默认值
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		mServerET.setText(sp.getString("server", DEFAULT_SERVER));
		mAccountET.setText(sp.getString("account", DEFAULT_ACCOUNT));
		// These defaults only fill the fields; nothing is written until save is pressed.
		mPswdET.setText(sp.getString("password", DEFAULT_PSWD));
	}

	public void onViewClick(View v) {
		if (v.getId() == R.id.btn_save) {
			// Server and account are trimmed, but the password is stored exactly as typed, so
			// leading or trailing spaces stay part of it. apply writes in the background, and
			// finish closes the screen right away.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("server", mServerET.getText().toString().trim())
					.putString("account", mAccountET.getText().toString().trim())
					.putString("password", mPswdET.getText().toString())
					.apply();
			finish();
		}
	}
}
