/*
 * Groups one symbol model with a list of element models. Both are created in the constructor and
 * never reassigned, so the getters never return null, and callers fill those objects directly.
 */
package com.jalreto.bgbarcode.models;

import java.util.ArrayList;
import java.util.List;

public class MainActivityModel {

    private SymbolModel _symbolModel;
    private List<ElementModel> _elementModels;


    public MainActivityModel() {
        _symbolModel = new SymbolModel();
        _elementModels = new ArrayList<ElementModel>();
    }

    public SymbolModel getSymbolModel() {
        return _symbolModel;
    }

    public List<ElementModel> getElementModels() {
        return _elementModels;
    }

}
