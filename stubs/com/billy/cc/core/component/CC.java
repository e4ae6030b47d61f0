/*
 * Stand-in for the CC component framework's call: which component and action it calls, with its
 * params, timeout and call id.
 */
package com.billy.cc.core.component;

import java.util.HashMap;
import java.util.Map;

public class CC {
    private final String componentName;
    private final String actionName;
    private final long timeout;
    private final String callId;
    private final Map<String, Object> params = new HashMap<>();

    public CC(String componentName, String actionName, long timeout, String callId, Map<String, Object> params) {
        this.componentName = componentName;
        this.actionName = actionName;
        this.timeout = timeout;
        this.callId = callId;
        this.params.putAll(params);
    }

    public String getComponentName() {
        return componentName;
    }

    public String getActionName() {
        return actionName;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getCallId() {
        return callId;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
