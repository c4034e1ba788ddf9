package com.jalreto.bgbarcode.validator;

import android.content.Context;

import com.jalreto.bgbarcode.mapper.FormatMapper;
import com.jalreto.bgbarcode.models.ElementModel;
import com.jalreto.bgbarcode.models.MainActivityModel;
import com.jalreto.bgbarcode.models.SymbolModel;

import java.util.Collection;

import garmevia.gs1lib.common.dataelements.Element;
import garmevia.gs1lib.common.dataelements.Symbol;
import garmevia.gs1lib.parser.DataReader;
import garmevia.gs1lib.parser.DataReaderType;
import garmevia.gs1lib.parser.Parser;

/**
 * Parses scanned data as a GS1 symbol of the given format (FormatToString's names) through the
 * garmevia.gs1lib wrapper and checks or lists its elements.
 */
public class GS1Validator {

    /**
     * True when the data is a GS1 symbol of that format with at least one element and every element
     * is valid.
     */
    public static boolean validate(Context context, String data, String format) {
        try {
            Symbol symbol = parse(data, format);
            if (symbol == null) {
                return false;
            }
            Collection<Element> elements = symbol.GetAllElements();
            boolean valid = !elements.isEmpty();
            for (Element element : elements) {
                valid &= isValid(element);
            }
            // The symbol owns its elements, so it is read last to stay alive while they are read.
            return valid && symbol.IsGS1Standard();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The symbol's details (type, GS1 or not, element count) and one ElementModel per element with
     * what was checked.
     */
    public static MainActivityModel getValidatedModel(Context context, String data, String format) {
        MainActivityModel model = new MainActivityModel();
        int count = 0;
        String type = FormatMapper.Map(format).toString();
        boolean gs1 = false;
        try {
            Symbol symbol = parse(data, format);
            if (symbol != null) {
                for (Element element : symbol.GetAllElements()) {
                    ElementModel elementModel = element.ContainsAi()
                            ? new ElementModel(element.GetAi(), element.GetCode())
                            : new ElementModel(element.GetCode());
                    elementModel.AddElementDetail("Name", element.GetName());
                    elementModel.AddElementDetail("Format", element.GetFormatDescription());
                    elementModel.AddElementDetail("Valid AI", yesNo(element.IsAiValid()));
                    elementModel.AddElementDetail("Valid length", yesNo(element.IsLengthValid()));
                    elementModel.AddElementDetail("Valid characters", yesNo(element.IsFormatValid()));
                    if (element.DefinesChecksum()) {
                        elementModel.AddElementDetail("Valid check digit", yesNo(element.IsChecksumValid()));
                    }
                    model.getElementModels().add(elementModel);
                    count++;
                }
                type = symbol.GetType().toString();
                gs1 = symbol.IsGS1Standard();
            }
        } catch (Exception e) {
            // A reader or parser that cannot be made leaves an empty list.
        }
        SymbolModel symbolModel = model.getSymbolModel();
        symbolModel.AddSymbolDetail("Type", type);
        symbolModel.AddSymbolDetail("GS1", yesNo(gs1));
        symbolModel.AddSymbolDetail("Elements", String.valueOf(count));
        return model;
    }

    private static Symbol parse(String data, String format) throws Exception {
        DataReaderType readerType = data != null && data.startsWith("(") ? DataReaderType.HumanDataReader : DataReaderType.Default;
        return new Parser(new DataReader(readerType, data)).Parse(FormatMapper.Map(format));
    }

    private static boolean isValid(Element element) {
        return element.ContainsAi() && element.IsAiValid() && element.IsLengthValid() && element.IsFormatValid()
                && (!element.DefinesChecksum() || element.IsChecksumValid());
    }

    private static String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }
}
