package com.zenverio.coach.mvp.presenter;

import com.soltevo.midicore.Constants;
import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.MidiEventListener;
import com.zenverio.coach.app.CoachEvents;
import com.zenverio.coach.mvp.MvpContract;

import org.greenrobot.eventbus.EventBus;

/**
 * Runs the lite adjustment on the device and posts its end and the device's disconnection.
 */
public class AdjustPresenter implements MvpContract.BasePresenter<AdjustView> {

    private final MidiEventListener midiEventListener = (cmd, data) -> {
        if (cmd == Constants.Event.ADJUST_LITE_FINISHED) {
            EventBus.getDefault().post(new CoachEvents.AdjustFinishedEvent());
        } else if (cmd == Constants.Event.DEV_DISCONNECT) {
            EventBus.getDefault().post(new CoachEvents.DisconnectedEvent());
        }
    };

    public AdjustPresenter() {
        MidiDevice.getInstance().addMidiEventListener(midiEventListener);
    }

    // The view hears of the adjustment through EventBus, so the presenter keeps no reference to it.
    @Override
    public void attachView(AdjustView view) {
    }

    @Override
    public void detachView() {
    }

    public void startAdjust() {
        MidiDevice.getInstance().startAdjustLite();
    }

    public void stopAdjust() {
        MidiDevice.getInstance().cancelAdjustLite();
    }

    public boolean isAdjusted() {
        return MidiDevice.getInstance().getAdjustState();
    }

    public void release() {
        MidiDevice.getInstance().removeMidiEventListener(midiEventListener);
    }
}
