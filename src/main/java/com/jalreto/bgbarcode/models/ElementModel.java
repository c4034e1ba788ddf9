/*
 * Holds one element as an optional integer ai, a code string and an ordered list of key/value
 * details that callers append to. getGroupHeader builds the element's label from ai and code.
 */
package com.jalreto.bgbarcode.models;

import java.util.ArrayList;
import java.util.List;

public class ElementModel {

    private Integer _ai;
    private String _code;

    private List<KeyValuePair<String, String>> _details = new ArrayList<KeyValuePair<String, String>>();

    public ElementModel() {
    }

    public ElementModel(String code) {
        this();
        _code = code;
    }

    public ElementModel(Integer ai, String code) {
        this(code);
        _ai = ai;
    }

    public void AddElementDetail(String key, String value) {
        this._details.add(new KeyValuePair<String, String>(key, value));
    }

    public List<KeyValuePair<String, String>> GetDetails() {
        return _details;
    }

    public String getGroupHeader() {

        if (_ai != null) {
            // %02d pads ai to two digits, so ai 1 with code "X" gives "(01) X". Without ai, the
            // code alone is returned.
            return String.format("(%02d) %s", _ai, _code);
        } else {
            return _code;
        }

    }

}
