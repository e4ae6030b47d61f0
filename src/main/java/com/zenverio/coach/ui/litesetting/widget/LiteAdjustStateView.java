/*
 * Shows whether ear adjustment has been done as one TextView. Its background, text colour, left
 * dot drawable and text all switch together in setAdjusted. The TextView is bound in the
 * constructor, so setAdjusted can be called any time after construction.
 */
package com.zenverio.coach.ui.litesetting.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenverio.coach.R;

/**
 * 校耳状态的ui view
 */
public class LiteAdjustStateView extends FrameLayout {

    @BindView(R.id.tv_adjust_state)
    TextView tvAdjustState;

    public LiteAdjustStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_my_litesetting_adjust_state_view, this);
        ButterKnife.bind(this);
    }

    /**
     * Both branches set the same four properties, so each call fully replaces the previous state
     * and no property is left over from the other one. Until this is first called, the TextView
     * shows whatever the layout defines.
     */
    public void setAdjusted(boolean isAdjuested) {
        Resources resources = getContext().getResources();
        if (isAdjuested) {
            tvAdjustState.setBackground(resources.getDrawable(R.drawable.bg_lite_adjust_state_yes));
            tvAdjustState.setTextColor(Color.parseColor("#70d276"));
            // The dot goes on the left. Passing null for top, right and bottom clears any
            // drawables there.
            tvAdjustState.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.bg_lite_adjust_state_blue_dot), null,null,null);
            tvAdjustState.setText(resources.getText(R.string.lite_setting_adjust_state_yes));
        } else {
            tvAdjustState.setBackground(resources.getDrawable(R.drawable.bg_lite_adjust_state_no));
            tvAdjustState.setTextColor(Color.parseColor("#9b9b9b"));
            // Same left-dot placement as the adjusted branch, with the grey dot drawable.
            tvAdjustState.setCompoundDrawablesWithIntrinsicBounds(resources.getDrawable(R.drawable.bg_lite_adjust_state_dot), null,null,null);
            tvAdjustState.setText(resources.getText(R.string.lite_setting_adjust_state_no));
        }
    }
}
