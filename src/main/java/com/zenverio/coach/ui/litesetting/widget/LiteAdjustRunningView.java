/*
 * Shows a ring view that spins without stopping while ear adjustment runs. The constructor
 * inflates the layout, binds the ring through ButterKnife and starts the rotation at once.
 */
package com.zenverio.coach.ui.litesetting.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenverio.coach.R;

/**
 * 正在进行校耳的ui view
 */
public class LiteAdjustRunningView extends FrameLayout {
    @BindView(R.id.ring)
    View ivRing;

    /**
     * This is the only constructor, and it takes an AttributeSet, which is the form used when the
     * view is inflated from XML.
     */
    public LiteAdjustRunningView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.widget_my_litesetting_adjust_running_view, this);
        // Must come after inflate, because binding looks up R.id.ring among the children that
        // inflate just added. In the reverse order the required view is not found.
        ButterKnife.bind(this);

        // Pivots of 0.5 relative to the view's own size make the ring turn about its centre rather
        // than its top-left corner.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0,//旋转开始角度
                360,//旋转结束角度
                Animation.RELATIVE_TO_SELF,//相对于自身
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);
        rotateAnimation.setDuration(3000);//持续时间
        // At 3000 ms per turn with a linear interpolator, the ring turns at a
        // steady 120 degrees per second.
        rotateAnimation.setRepeatCount(Animation.INFINITE);//一直进行动画
        rotateAnimation.setInterpolator(new LinearInterpolator());
        // Started once, here in construction, and left running.
        ivRing.startAnimation(rotateAnimation);
    }
}
