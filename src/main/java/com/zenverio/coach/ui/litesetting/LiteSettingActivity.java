/*
 * Hosts LiteAdjustFragment and turns both the back key and any touch-down reaching the activity
 * into a BackPressEvent on the default EventBus, leaving the fragment to choose between leaving
 * and asking to interrupt. It finishes itself on a DisconnectedEvent and whenever it stops, so
 * leaving the screen ends it. Registration happens in onStart and is removed only in onDestroy.
 */
package com.zenverio.coach.ui.litesetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.zenverio.coach.R;
import com.zenverio.coach.app.CoachEvents;
import com.zenverio.coach.mvp.BaseActivityView;
import com.zenverio.coach.ui.litesetting.event.BackPressEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiteSettingActivity extends BaseActivityView {

    private static void sendBackEvent() {
        EventBus.getDefault().post(new BackPressEvent());
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, LiteSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_litesetting;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back never closes the activity directly; the fragment finishes
        // it when no adjustment is running.
        sendBackEvent();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getFragmentManager().beginTransaction()
                .add(R.id.container, LiteAdjustFragment.newInstance())
                .commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDisconnected(CoachEvents.DisconnectedEvent ev) {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any stop, such as switching away, finishes the activity unless it is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN posts, so one gesture yields one event; returning true consumes every
        // touch that gets here.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            sendBackEvent();
        }
        return true;
    }
}
