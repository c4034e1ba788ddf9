/*
 * A mutable generic pair whose key and value can both be replaced through setters. Java
 * serialization of it succeeds only if K and V are serializable too.
 */
package com.jalreto.bgbarcode.models;

import java.io.Serializable;

public class KeyValuePair<K, V> implements Serializable {

    private K _key;
    private V _value;

    public KeyValuePair(K key, V value) {
        this._key = key;
        this._value = value;
    }

    public K getKey() {
        return _key;
    }

    public V getValue() {
        return _value;
    }

    public void setValue(V value) {
        this._value = value;
    }

    public void setKey(K key) {
        this._key = key;
    }

}
