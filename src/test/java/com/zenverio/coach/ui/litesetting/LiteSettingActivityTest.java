/*
 * Tests LiteSettingActivity, opened from its launcher intent, through its adjustment flow. A
 * finished adjustment shows ConfirmDialog and closes on confirm. Back during a running adjustment
 * asks through AdjustInterruptDialog. Stopping the audio device closes the screen. The main looper
 * is idled after each click or back so that posted work and dialog handlers run before the
 * asserts. tearDown stops the audio device and destroys MidiDevice, two singletons the tests
 * share.
 */
package com.zenverio.coach.ui.litesetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.soltevo.midicore.MidiDevice;
import com.soltevo.midicore.audio.AudioMidiManager;
import com.zenverio.coach.R;
import com.zenverio.coach.ui.ble.BleActivity;
import com.zenverio.coach.ui.litesetting.dialog.AdjustInterruptDialog;
import com.zenverio.coach.ui.litesetting.dialog.ConfirmDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiteSettingActivityTest {

    @After
    public void tearDown() {
        AudioMidiManager.getInstance().stopAudioDevice();
        MidiDevice.getInstance().destroy();
    }

    /** Opens the screen as the launcher does, from its entry among the app's launcher entries. */
    private static LiteSettingActivity start() {
        // Queries the launcher activities of the app's own package; both BleActivity and
        // LiteSettingActivity must be among them.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<String> entries = new ArrayList<>();
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0)) {
            entries.add(info.activityInfo.name);
        }
        assertTrue(entries.contains(BleActivity.class.getName()));
        assertTrue(entries.contains(LiteSettingActivity.class.getName()));
        // Aims the same launcher intent at LiteSettingActivity, so the activity gets the action
        // and category a launch would give it.
        launcher.setClassName(launcher.getPackage(), LiteSettingActivity.class.getName());
        LiteSettingActivity activity = Robolectric.buildActivity(LiteSettingActivity.class, launcher).setup().get();
        // Idling after setup runs work the activity posted while being created.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void back(LiteSettingActivity activity) {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void finishedAdjustmentConfirmsAndCloses() {
        // With the audio device started, a click on adjust finishes at once; without it, as in
        // backWhileRunningAsksBeforeStopping, the adjustment keeps running.
        AudioMidiManager.getInstance().startAudioDevice();
        LiteSettingActivity activity = start();
        assertEquals("Not adjusted", text(activity.getWindow().getDecorView(), R.id.tv_adjust_state));

        click(activity.findViewById(R.id.btn_adjust));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog);
        assertEquals("Adjustment finished", text(dialog.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Adjusted", text(activity.getWindow().getDecorView(), R.id.tv_adjust_state));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.running_view).getVisibility());

        click(dialog.findViewById(R.id.btn_confirm));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWhileRunningAsksBeforeStopping() {
        LiteSettingActivity activity = start();
        // No audio device was started, so the adjustment stays running and running_view stays
        // visible.
        click(activity.findViewById(R.id.btn_adjust));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.running_view).getVisibility());

        back(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AdjustInterruptDialog);
        // Cancel keeps the adjustment running and the screen open.
        click(dialog.findViewById(R.id.btn_cancel));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.running_view).getVisibility());
        assertFalse(activity.isFinishing());

        back(activity);
        // Confirming the interrupt stops the adjustment but does not close the screen.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.running_view).getVisibility());
        assertFalse(activity.isFinishing());

        // A down event at (0, 0) with zero times and meta state; after the stop, a touch finishes
        // the activity.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceDisconnectCloses() {
        AudioMidiManager.getInstance().startAudioDevice();
        LiteSettingActivity activity = start();
        // The close happens inside stopAudioDevice, since no looper idle comes before the assert.
        AudioMidiManager.getInstance().stopAudioDevice();
        assertTrue(activity.isFinishing());
    }
}
