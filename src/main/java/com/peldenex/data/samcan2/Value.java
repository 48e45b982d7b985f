/*
 * Holds an initially empty map from integer keys to description strings; the getter returns the
 * map itself, so callers' edits persist in this object.
 */
package com.peldenex.data.samcan2;

import java.util.HashMap;

public class Value {
    private final HashMap<Integer, String> valueDescriptions = new HashMap<>();
    public Value () {
    }
    public HashMap<Integer, String> getValueDescriptions() {
        return valueDescriptions;
    }
}
