package com.teltalix.list.ui;

import android.os.Bundle;
import android.support.v7.a.b;

/**
 * Only forwards the saved state to the superclass; sets no content.
 */
public class TestActivity extends b {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
