/*
 * Converts a barcode format name into the GS1 library's SymbolType by exact, case-sensitive
 * comparison against ten names.
 */
package com.jalreto.bgbarcode.mapper;

import garmevia.gs1lib.common.dataelements.SymbolType;

public class FormatMapper {
    /**
     * A null format throws NullPointerException at the first equals call.
     */
    public static SymbolType Map(String format) {
        if (format.equals("QR_CODE")) {
            return SymbolType.QR;
        }
        else if (format.equals("GS1_QR_CODE")) {
            return SymbolType.GS1_QR;
        }
        else if (format.equals("UPC_A")) {
            return SymbolType.UPCA;
        }
        else if (format.equals("UPC_E")) {
            return SymbolType.UPCE;
        }
        else if (format.equals("EAN_8")) {
            return SymbolType.EAN8;
        }
        else if (format.equals("EAN_13")) {
            return SymbolType.EAN13;
        }
        else if (format.equals("CODE_128")) {
            return SymbolType.Code128;
        }
        else if (format.equals("GS1_CODE_128")) {
            return SymbolType.GS1_128;
        }
        else if (format.equals("DATA_MATRIX")) {
            return SymbolType.DataMatrix;
        }
        else if (format.equals("GS1_DATA_MATRIX")) {
            return SymbolType.GS1_DataMatrix;
        }
        // Any other name, such as "I25" or a lowercase "ean_13", falls through to UnknownSymbol.
        return SymbolType.UnknownSymbol;
    }
}
