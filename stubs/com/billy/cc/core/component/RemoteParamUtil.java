/*
 * Stand-in for the CC component framework's conversion of call params to a form that crosses
 * processes by Java serialization, and back.
 */
package com.billy.cc.core.component;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

class RemoteParamUtil {
    static class BaseParam implements Serializable {
        private static final long serialVersionUID = 1L;

        private final Object value;

        BaseParam(Object value) {
            this.value = value;
        }

        Object getValue() {
            return value;
        }
    }

    static HashMap<String, BaseParam> toRemoteMap(Map<String, Object> params) {
        HashMap<String, BaseParam> remote = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                remote.put(entry.getKey(), new BaseParam(entry.getValue()));
            }
        }
        return remote;
    }

    static Map<String, Object> toLocalMap(HashMap<String, BaseParam> params) {
        Map<String, Object> local = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, BaseParam> entry : params.entrySet()) {
                local.put(entry.getKey(), entry.getValue().getValue());
            }
        }
        return local;
    }
}
