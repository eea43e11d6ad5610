/*
 * Row layout for a wearable list that reacts to the list's centring animation. The list drives
 * setScalingAnimatorValue between 1.0 and 1.6, which scales only the circle child, while the text
 * is fully opaque on scale-up and half transparent on scale-down. onFinishInflate must run before
 * any scaling call, since it looks up both children.
 */
package com.teltalix.list;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ColorListItem extends LinearLayout implements WearableListView.Item {

    /**
     * Text alpha used for rows that move away from the centre.
     */
    private float mFadedTextAlpha = 0.5f;
    private View mCircle;
    private View mText;
    /**
     * Last scale the list applied, reported back as the current proximity so the list can animate
     * from it; it is 0 until the first call.
     */
    private float mScale;

    public ColorListItem(Context context) {
        this(context, null);
    }

    public ColorListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCircle = findViewById(R.id.circle);
        mText = findViewById(R.id.text);
    }

    @Override
    public float getProximityMinValue() {
        return 1.0f;
    }

    @Override
    public float getProximityMaxValue() {
        return 1.6f;
    }

    @Override
    public float getCurrentProximityValue() {
        return mScale;
    }

    @Override
    public void setScalingAnimatorValue(float value) {
        mScale = value;
        mCircle.setScaleX(value);
        mCircle.setScaleY(value);
    }

    @Override
    public void onScaleUpStart() {
        mText.setAlpha(1f);
    }

    @Override
    public void onScaleDownStart() {
        mText.setAlpha(mFadedTextAlpha);
    }
}
