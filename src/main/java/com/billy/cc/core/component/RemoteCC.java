/*
 * RemoteCC carries one component call (component name, action name, timeout, call id and
 * parameters) as a Serializable bean between processes. The constructor copies these values from a
 * CC, converting the parameter map into RemoteParamUtil.BaseParam values. getParams converts them
 * back into a plain map for the receiving side.
 */
package com.billy.cc.core.component;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Bean for transmit params between different process,
 * will be serialized when transmit cross process
 *
 */
class RemoteCC implements Serializable {

    /**
     * A fixed serialVersionUID lets the sending and receiving processes agree on the serialized
     * form as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String componentName;
    private String actionName;
    private long timeout;
    private String callId;
    /**
     * Holds parameters in converted form; a concrete HashMap is kept because it is Serializable,
     * which the Map interface does not promise.
     */
    private HashMap<String, RemoteParamUtil.BaseParam> params;

    RemoteCC(CC cc) {
        componentName = cc.getComponentName();
        actionName = cc.getActionName();
        timeout = cc.getTimeout();
        callId = cc.getCallId();
        params = RemoteParamUtil.toRemoteMap(cc.getParams());
    }

    public String getActionName() {
        return actionName;
    }

    public String getCallId() {
        return callId;
    }

    public String getComponentName() {
        return componentName;
    }

    /**
     * Converts the stored parameters back with toLocalMap on every call instead of caching a
     * result.
     */
    public Map<String, Object> getParams() {
        return RemoteParamUtil.toLocalMap(params);
    }

    public long getTimeout() {
        return timeout;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    /**
     * Takes an already converted map, unlike the constructor, which converts the CC's parameters
     * itself.
     */
    public void setParams(HashMap<String, RemoteParamUtil.BaseParam> params) {
        this.params = params;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
