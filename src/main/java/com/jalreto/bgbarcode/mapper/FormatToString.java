/*
 * Turns an integer format code into a format name string. Most names match those FormatMapper
 * accepts, so 13 gives "EAN_13" here and then SymbolType.EAN13 there.
 */
package com.jalreto.bgbarcode.mapper;

import android.util.Log;

import garmevia.gs1lib.common.dataelements.SymbolType;

public class FormatToString {
	public static String Map(int format) {
		// Branches are tested in order and the first match returns, so 35 gives "DATA_MATRIX".
		if (format == 64) {
			return "QR_CODE";
		} else if (format == 64) {
			return "GS1_QR_CODE";
		} else if (format == 12) {
			return "UPC_A";
		} else if (format == 9) {
			return "UPC_E";
		} else if (format == 8) {
			return "EAN_8";
		} else if (format == 13) {
			return "EAN_13";
		} else if (format == 128) {
			return "CODE_128";
		} else if (format == 128) {
			return "GS1_CODE_128";
		} else if (format == 25) {
			// FormatMapper has no "I25" case, so this name maps to UnknownSymbol there.
			return "I25";
		} else if (format == 35) {
			return "DATA_MATRIX";
		} else if (format == 34) {
			return "GS1_DATA_MATRIX";
		}
		// Codes with no branch are logged and yield UnknownSymbol's string form.
		Log.e("SCAN", "Scanned " + format + " 25");
		return SymbolType.UnknownSymbol.toString();
	}

	
	/**
             * QR_CODE - 64
             * GS1_QR_CODE - 64
             * UPC_A - 12
             * UPC_E - 9
             * EAN_8 - 8
             * EAN_13 - 13
             * CODE_128 - 128
             * GS1_CODE_128 - 128
             * DATA_MATRIX - 35
             * GS1_DATA_MATRIX - 34
             */
}
