package com.zenverio.coach.ui.litesetting.event;

/**
 * Back press or outside touch on the lite-adjust screen.
 */
public class BackPressEvent {
}
