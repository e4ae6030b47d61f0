package com.zenverio.coach.app;

import android.app.Application;

import com.soltevo.midicore.MidiDevice;

/**
 * Starts the MIDI core once for the whole process.
 */
public class CoachApplication extends Application {

    private static CoachApplication instance;

    public static CoachApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The library leaves init to its user.
        MidiDevice.getInstance().init(this);
    }
}
