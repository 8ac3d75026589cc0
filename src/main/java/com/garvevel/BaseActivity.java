/*
 * Wraps each activity's base context with the saved language via LanguageUtils before the activity
 * attaches it.
 */
package com.garvevel;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import app.net.LanguageUtils;

public class BaseActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LanguageUtils.applySavedLanguage(newBase));
    }
}
