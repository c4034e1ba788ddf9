/*
 * Stand-in for ZBar's Java API class net.sourceforge.zbar.ImageScanner (ZBar and its native
 * library are not served by any registry). It decodes for real by handing on to ZXing
 * (com.google.zxing:core): linear codes along every Y_DENSITY-th row and every X_DENSITY-th
 * column, each symbol's quality being the number of scan lines that read it; QR and Data Matrix
 * codes once over the whole frame.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.oned.MultiFormatOneDReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageScanner {
	/** ZBar's type numbers; Data Matrix, which ZBar lacks, takes the number FormatToString reads. */
	private static final Map<BarcodeFormat, Integer> TYPES = new EnumMap<BarcodeFormat, Integer>(BarcodeFormat.class);
	private static final Map<DecodeHintType, Object> HINTS = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);

	static {
		TYPES.put(BarcodeFormat.EAN_8, 8);
		TYPES.put(BarcodeFormat.UPC_E, 9);
		TYPES.put(BarcodeFormat.UPC_A, 12);
		TYPES.put(BarcodeFormat.EAN_13, 13);
		TYPES.put(BarcodeFormat.ITF, Symbol.I25);
		TYPES.put(BarcodeFormat.RSS_14, 34);
		TYPES.put(BarcodeFormat.CODABAR, 38);
		TYPES.put(BarcodeFormat.CODE_39, 39);
		TYPES.put(BarcodeFormat.CODE_93, 93);
		TYPES.put(BarcodeFormat.CODE_128, 128);
		HINTS.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<BarcodeFormat>(TYPES.keySet()));
		// A GS1-128 code keeps its FNC1 separators (as GS characters).
		HINTS.put(DecodeHintType.ASSUME_GS1, Boolean.TRUE);
		TYPES.put(BarcodeFormat.QR_CODE, Symbol.QRCODE);
		TYPES.put(BarcodeFormat.DATA_MATRIX, 35);
	}

	private int xDensity = 1, yDensity = 1;
	private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

	/** The densities apply to the whole scan, whatever symbology is named. */
	public void setConfig(int symbology, int config, int value) {
		if (config == Config.X_DENSITY) {
			xDensity = value;
		} else if (config == Config.Y_DENSITY) {
			yDensity = value;
		}
	}

	/** Scans the image and returns how many different symbols it holds. */
	public int scanImage(Image image) {
		int w = image.width, h = image.height;
		Map<String, Symbol> found = new LinkedHashMap<String, Symbol>();
		LuminanceSource frame = new PlanarYUVLuminanceSource(image.data, w, h, 0, 0, w, h, false);
		scanLines(frame, yDensity, found);
		if (xDensity > 0) {
			// The columns, turned into rows.
			byte[] turned = new byte[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					turned[x * h + y] = image.data[y * w + x];
				}
			}
			scanLines(new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false), xDensity, found);
		}
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(frame));
		readOnce(new QRCodeReader(), bitmap, found);
		readOnce(new DataMatrixReader(), bitmap, found);
		results = new SymbolSet(new ArrayList<Symbol>(found.values()));
		return results.size();
	}

	public SymbolSet getResults() {
		return results;
	}

	private static void scanLines(LuminanceSource source, int density, Map<String, Symbol> found) {
		if (density <= 0) {
			return;
		}
		GlobalHistogramBinarizer binarizer = new GlobalHistogramBinarizer(source);
		MultiFormatOneDReader reader = new MultiFormatOneDReader(HINTS);
		BitArray row = new BitArray(source.getWidth());
		for (int y = 0; y < source.getHeight(); y += density) {
			try {
				row = binarizer.getBlackRow(y, row);
				Result result;
				try {
					result = reader.decodeRow(y, row, HINTS);
				} catch (ReaderException e) {
					// The code may stand upside down: read the line backwards.
					row.reverse();
					result = reader.decodeRow(y, row, HINTS);
				}
				add(result, found).quality++;
			} catch (ReaderException e) {
				// nothing on this line
			}
		}
	}

	private static void readOnce(Reader reader, BinaryBitmap bitmap, Map<String, Symbol> found) {
		try {
			add(reader.decode(bitmap, HINTS), found).quality = 1;
		} catch (ReaderException e) {
			// no such code in the frame
		}
	}

	private static Symbol add(Result result, Map<String, Symbol> found) {
		int type = TYPES.get(result.getBarcodeFormat());
		String data = result.getText();
		// A GS1-128 keeps ZXing's mark ]C1 at the front of its data; a GS1 QR code gets its ]Q3 there.
		if (type == Symbol.QRCODE && "]Q3".equals(result.getResultMetadata().get(ResultMetadataType.SYMBOLOGY_IDENTIFIER))) {
			data = "]Q3" + data;
		}
		Symbol symbol = found.get(type + ":" + data);
		if (symbol == null) {
			symbol = new Symbol(type, data);
			found.put(type + ":" + data, symbol);
		}
		return symbol;
	}
}
