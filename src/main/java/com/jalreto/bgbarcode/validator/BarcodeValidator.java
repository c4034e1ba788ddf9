package com.jalreto.bgbarcode.validator;

/**
 * Checks a typed or scanned retail code: a GTIN-8, -12, -13 or -14 of digits only whose last digit
 * is the GS1 mod-10 check digit.
 */
public class BarcodeValidator {

    public static boolean validate(String code) {
        if (code == null || !code.matches("\\d{8}|\\d{12,14}")) {
            return false;
        }
        // Weights 3 and 1 alternate from the digit left of the check digit.
        int sum = 0;
        for (int i = code.length() - 2, weight = 3; i >= 0; i--, weight = 4 - weight) {
            sum += (code.charAt(i) - '0') * weight;
        }
        return (10 - sum % 10) % 10 == code.charAt(code.length() - 1) - '0';
    }
}
