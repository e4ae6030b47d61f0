package com.zenverio.coach.app;

/**
 * EventBus events of the app.
 */
public final class CoachEvents {
    // 校耳结束
    public static class AdjustFinishedEvent {
    }

    // 设备断开
    public static class DisconnectedEvent {
    }
}
