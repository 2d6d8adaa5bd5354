/*
 * Tells an image's suffix by testing its leading bytes against fixed signatures in order, and the
 * first match wins.
 */
package com.taptap.sdk.moment.legacy.entity;

/**
 * The file suffix of an image, told by its first bytes.
 */
public class ImageSuffix {

    /**
     * ".jpg", ".png", ".gif" or ".bmp"; "" when the header matches none.
     */
    public static String readType(byte[] header) {
        if (startsWith(header, 0xFF, 0xD8, 0xFF)) return ".jpg";
        if (startsWith(header, 0x89, 'P', 'N', 'G')) return ".png";
        if (startsWith(header, 'G', 'I', 'F', '8')) return ".gif";
        if (startsWith(header, 'B', 'M')) return ".bmp";
        return "";
    }

    private static boolean startsWith(byte[] header, int... magic) {
        // A null header, or one shorter than the signature, never matches, so a two-byte header
        // can match only the last test.
        if (header == null || header.length < magic.length) return false;
        for (int i = 0; i < magic.length; i++) {
            // Masking with 0xFF turns the signed byte -1 into 255, so bytes compare with the int
            // signature values.
            if ((header[i] & 0xFF) != magic[i]) return false;
        }
        return true;
    }
}
