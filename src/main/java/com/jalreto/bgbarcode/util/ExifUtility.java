package com.jalreto.bgbarcode.util;

/**
 * Reads the EXIF orientation straight from JPEG bytes: the APP1 "Exif" segment, its TIFF header
 * (either byte order) and tag 0x0112 of the first IFD.
 */
public class ExifUtility {

    /**
     * Returns the rotation in degrees that the orientation asks for: 90 for 6, 180 for 3, 270 for
     * 8, and 0 for any other value, an absent tag or bytes that are not a JPEG with EXIF.
     */
    public static int getOrientation(byte[] jpeg) {
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int offset = 2;
        while (offset + 4 <= jpeg.length) {
            if ((jpeg[offset] & 0xFF) != 0xFF) {
                return 0;
            }
            int marker = jpeg[offset + 1] & 0xFF;
            if (marker == 0xFF) {
                // Fill byte before a marker.
                offset++;
                continue;
            }
            // Start of scan or end of image: no metadata follows.
            if (marker == 0xDA || marker == 0xD9) {
                return 0;
            }
            int length = read(jpeg, offset + 2, 2, false);
            if (length < 2 || offset + 2 + length > jpeg.length) {
                return 0;
            }
            int start = offset + 4;
            if (marker == 0xE1 && length >= 8 && jpeg[start] == 'E' && jpeg[start + 1] == 'x'
                    && jpeg[start + 2] == 'i' && jpeg[start + 3] == 'f'
                    && jpeg[start + 4] == 0 && jpeg[start + 5] == 0) {
                return toDegrees(readOrientation(jpeg, start + 6, offset + 2 + length));
            }
            offset += 2 + length;
        }
        return 0;
    }

    /** The orientation value of the TIFF block in [tiff, end), or 0 when there is none. */
    private static int readOrientation(byte[] data, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        boolean little;
        if (data[tiff] == 'I' && data[tiff + 1] == 'I') {
            little = true;
        } else if (data[tiff] == 'M' && data[tiff + 1] == 'M') {
            little = false;
        } else {
            return 0;
        }
        if (read(data, tiff + 2, 2, little) != 42) {
            return 0;
        }
        int ifd = tiff + read(data, tiff + 4, 4, little);
        if (ifd < tiff + 8 || ifd + 2 > end) {
            return 0;
        }
        int count = read(data, ifd, 2, little);
        for (int i = 0; i < count; i++) {
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return 0;
            }
            if (read(data, entry, 2, little) == 0x0112) {
                // A SHORT value sits in the first two bytes of the value field.
                return read(data, entry + 8, 2, little);
            }
        }
        return 0;
    }

    private static int read(byte[] data, int offset, int length, boolean little) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            int b = data[little ? offset + length - 1 - i : offset + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }

    private static int toDegrees(int orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }
}
