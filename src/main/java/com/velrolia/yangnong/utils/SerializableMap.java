package com.velrolia.yangnong.utils;

import java.io.Serializable;
import java.util.Map;

/**
 * Carries a push message's extra map through a Bundle (see BundleUtils).
 */
public class SerializableMap implements Serializable {
    private final Map<String, String> map;

    public SerializableMap(Map<String, String> map) {
        this.map = map;
    }

    public Map<String, String> getMap() {
        return map;
    }
}
