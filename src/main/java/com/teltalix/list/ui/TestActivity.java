/*
 * Bare activity whose onCreate only calls the superclass, setting no layout or behaviour.
 */
package com.teltalix.list.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
