/*
 * Shows a short toast with the application context, so it needs no activity but does need
 * CoachApplication.onCreate to have run.
 */
package com.zenverio.coach.ui;

import android.widget.Toast;

import com.zenverio.coach.app.CoachApplication;

public class ToastUtils {
    public static void show(String message) {
        Toast.makeText(CoachApplication.getInstance(), message, Toast.LENGTH_SHORT).show();
    }
}
