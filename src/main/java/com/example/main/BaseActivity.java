/*
 * Base class for activities that reports each creation and destruction to the application object,
 * which keeps the list it uses to finish all activities.
 */
package com.example.main;

import android.app.Activity;
import android.os.Bundle;

/**
 * 继承该类，以便于统计所有Activity
 */
public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DemoApp.getInstance().onActivityCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        DemoApp.getInstance().onActivityDestroy(this);
    }
}
