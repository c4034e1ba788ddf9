/*
 * Tests barcode validation in two layers. typeAndSend drives the Type screen end to end and checks
 * which fragment ends up in the detail pane. The other tests call BarcodeValidator on bare digit
 * strings and GS1Validator with a format name and null as its first argument, reading the parsed
 * element headers through headers.
 */
package com.jalreto.bgbarcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.jalreto.barcodes.activities.R;
import com.jalreto.bgbarcode.activity.FragmentActivitySecond;
import com.jalreto.bgbarcode.constants.Constants;
import com.jalreto.bgbarcode.handlers.DBHandler;
import com.jalreto.bgbarcode.models.ElementModel;
import com.jalreto.bgbarcode.models.MainActivityModel;
import com.jalreto.bgbarcode.validator.BarcodeValidator;
import com.jalreto.bgbarcode.validator.GS1Validator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** Barcode validation: the Type screen's path, then the rules of both validators. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeValidationTest {

    /**
     * The ASCII group separator ends a variable-length GS1 field, such as a batch, so that the
     * next AI can start.
     */
    private static final String GS = "\u001d";

    /**
     * Grants the camera permission, opens the Type screen with item_id 2, types the code, presses
     * send and drains the main looper; the fragment left in the detail container shows which way
     * validation went.
     */
    private Fragment typeAndSend(String code) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Constants.PERMISSIONS_CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivitySecond.class).putExtra("item_id", "2");
        FragmentActivitySecond activity = Robolectric.buildActivity(FragmentActivitySecond.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.et_barcode)).setText(code);
        // the product lookup stays queued, so its result does not replace the screen
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        activity.findViewById(R.id.btn_send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.item_detail_container);
    }

    @Test
    public void typedValidCodeOpensDetails() {
        assertTrue(typeAndSend("4006381333931") instanceof DetailsFragment);
    }

    @Test
    public void typedInvalidCodeIsStoredAndOpensReport() {
        assertTrue(typeAndSend("4006381333932") instanceof FragmentReportError);
        // The rejected code is also written to the database, with invalid as its product name.
        Cursor row = new DBHandler(RuntimeEnvironment.getApplication()).getEntry("4006381333932");
        assertTrue(row.moveToFirst());
        assertEquals("invalid", row.getString(row.getColumnIndex(DBHandler.KEY_PRODUCT_NAME)));
        row.close();
    }

    /**
     * Parses the data with GS1Validator and returns each element's group header in order, such as
     * (01) 04006381333931.
     */
    private static List<String> headers(String data, String format) {
        MainActivityModel model = GS1Validator.getValidatedModel(null, data, format);
        List<String> headers = new ArrayList<>();
        for (ElementModel element : model.getElementModels()) headers.add(element.getGroupHeader());
        return headers;
    }

    @Test
    public void checkDigitOffByOneIsRejected() {
        // EAN-13 check digit: weights 1 and 3 alternate from the left over 400638133393, giving
        // 4+0+0+18+3+24+1+9+3+9+9+9 = 89, and 10 minus 9 leaves 1, so the final digits 2 and 0
        // both fail.
        assertFalse(BarcodeValidator.validate("4006381333932"));
        assertFalse(BarcodeValidator.validate("4006381333930"));
        assertFalse(GS1Validator.validate(null, "4006381333932", "EAN_13"));
        // ]C1 is the symbology identifier a scanner puts before GS1-128 data, so the plain
        // CODE_128 format is still parsed as GS1 here.
        assertFalse(GS1Validator.validate(null, "]C1" + "0104006381333932", "CODE_128"));
        // AI 00 takes an 18-digit SSCC, which is also checked by its last digit: 8 passes and 9
        // fails.
        assertFalse(GS1Validator.validate(null, "00" + "106141412345678909", "GS1_CODE_128"));
        assertTrue(GS1Validator.validate(null, "00" + "106141412345678908", "GS1_CODE_128"));
    }

    @Test
    public void eachRetailLengthIsOneGtinElement() {
        // The passing codes have 8, 12, 13 and 14 digits, one for each GTIN kind; the failing ones
        // are an empty string, 7, 11 and 15 digits, and a string with a letter.
        for (String code : new String[] {"96385074", "036000291452", "4006381333931", "10012345678902"}) {
            assertTrue(code, BarcodeValidator.validate(code));
        }
        for (String code : new String[] {"", "9638507", "40063813339", "400638133393a", "123456789012345"}) {
            assertFalse(code, BarcodeValidator.validate(code));
        }
        // Each retail format becomes one AI 01 element, left-padded with zeros to 14 digits.
        assertEquals(List.of("(01) 00000096385074"), headers("96385074", "EAN_8"));
        assertEquals(List.of("(01) 00036000291452"), headers("036000291452", "UPC_A"));
        // UPC-E 01234565 ends in 6, so it expands with the product digit after four zeros to UPC-A
        // 012345000065, which is then padded to 14 digits.
        assertEquals(List.of("(01) 00012345000065"), headers("01234565", "UPC_E"));
        assertEquals(List.of("(01) 04006381333931"), headers("4006381333931", "EAN_13"));
        assertTrue(GS1Validator.validate(null, "01234565", "UPC_E"));
        // Twelve digits are too few for the EAN_13 format.
        assertFalse(GS1Validator.validate(null, "400638133393", "EAN_13"));
    }

    @Test
    public void gs1128VariableFieldEndsAtGroupSeparator() {
        // This parses as AI 01 with 14 fixed digits, AI 10 with ABC123 up to the separator, AI
        // 3103 with 6 fixed digits, and AI 21 with XYZ running to the end.
        String data = "]C1" + "0104006381333931" + "10ABC123" + GS + "3103000500" + "21XYZ";
        assertTrue(GS1Validator.validate(null, data, "CODE_128"));
        assertEquals(List.of("(01) 04006381333931", "(10) ABC123", "(3103) 000500", "(21) XYZ"), headers(data, "CODE_128"));
        // without the separator the batch swallows what follows and is too long
        assertFalse(GS1Validator.validate(null, "0104006381333931" + "10ABCDEFGHIJKLMNOPQRS21XYZ", "GS1_CODE_128"));
        // an AI that the specification does not define
        assertFalse(GS1Validator.validate(null, "0104006381333931" + GS + "77XYZ", "GS1_DATA_MATRIX"));
    }

    @Test
    public void humanReadableInputIsParsedByItsParentheses() {
        // The parentheses mark where each AI starts, so batch AB-12 needs no group separator.
        String data = "(01)04006381333931(17)251231(10)AB-12";
        assertTrue(GS1Validator.validate(null, data, "GS1_DATA_MATRIX"));
        assertEquals(List.of("(01) 04006381333931", "(17) 251231", "(10) AB-12"), headers(data, "GS1_DATA_MATRIX"));
        // Thirteen digits after (01) fail, because AI 01 needs fourteen.
        assertFalse(GS1Validator.validate(null, "(01)0400638133393(17)251231", "GS1_DATA_MATRIX"));
    }

    @Test
    public void nonGs1TextAndUnknownFormatsAreNotValid() {
        // Free text is not GS1, so validate fails; getValidatedModel still yields one element
        // whose header is the raw text, and the symbol's second detail reads No.
        assertFalse(GS1Validator.validate(null, "hello world", "QR_CODE"));
        MainActivityModel text = GS1Validator.getValidatedModel(null, "hello world", "QR_CODE");
        assertEquals("hello world", text.getElementModels().get(0).getGroupHeader());
        assertEquals("No", text.getSymbolModel().GetDetails().get(1).getValue());

        // With the I25 format even a well-formed GTIN-14 fails, and the model has no elements and
        // a symbol named UnknownSymbol.
        assertFalse(GS1Validator.validate(null, "10012345678902", "I25"));
        MainActivityModel unknown = GS1Validator.getValidatedModel(null, "10012345678902", "I25");
        assertTrue(unknown.getElementModels().isEmpty());
        assertEquals("UnknownSymbol", unknown.getSymbolModel().GetDetails().get(0).getValue());
    }
}
