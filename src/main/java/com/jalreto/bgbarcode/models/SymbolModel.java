/*
 * Keeps an ordered list of title/value pairs that describe a symbol. GetDetails returns the list
 * field itself, so additions made through it show up in the model.
 */
package com.jalreto.bgbarcode.models;

import java.util.ArrayList;
import java.util.List;

public class SymbolModel {

    private List<KeyValuePair<String, String>> _details = new ArrayList<KeyValuePair<String, String>>();

    public SymbolModel() {
        super();
    }

    public void AddSymbolDetail(String title, String value) {
        this._details.add(new KeyValuePair<>(title, value));
    }

    public List<KeyValuePair<String, String>> GetDetails() {
        return _details;
    }
}
