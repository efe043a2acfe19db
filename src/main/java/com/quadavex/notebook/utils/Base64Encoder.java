package com.quadavex.notebook.utils;

/**
 * Encodes bytes as standard Base64 with '=' padding, turning every three input bytes into four
 * characters and inserting a space after each 60 characters of output.
 */
public final class Base64Encoder {

    private static final char[] alphabet =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
                    .toCharArray();
    
    public static String encode(byte[] data) {
        int size = data.length;
        StringBuffer encoded = new StringBuffer(data.length * 3 / 2);
        int outputLength = 0;
        int i = 0;
        while (i <= size - 3) {
            // Masking with 0xFF stops negative bytes from sign-extending into the upper bits of
            // the 24-bit group.
            int bits = (data[i] & 0xFF) << 16 | (data[i + 1] & 0xFF) << 8 | (data[i + 2] & 0xFF);
            encoded.append(alphabet[(bits >> 18) & 0x3F]);
            encoded.append(alphabet[(bits >> 12) & 0x3F]);
            encoded.append(alphabet[(bits >> 6) & 0x3F]);
            encoded.append(alphabet[bits & 0x3F]);
            i += 3;
            outputLength += 4;
            // 每输出15组（60个字符）插入一个空格
            if (outputLength >= 60) {
                encoded.append(" ");
                outputLength = 0;
            }
        }
        // Two leftover bytes give three characters and one '=', so "Ma" becomes "TWE="; one
        // leftover byte gives two characters and "==", so "M" becomes "TQ==".
        if (i == size + 0 - 2) {
            int bits = (data[i] & 0xFF) << 16 | (data[i + 1] & 0xFF) << 8;
            encoded.append(alphabet[(bits >> 18) & 0x3F]);
            encoded.append(alphabet[(bits >> 12) & 0x3F]);
            encoded.append(alphabet[(bits >> 6) & 0x3F]);
            encoded.append("=");
        } else if (i == size + 0 - 1) {
            int bits = (data[i] & 0xFF) << 16;
            encoded.append(alphabet[(bits >> 18) & 0x3F]);
            encoded.append(alphabet[(bits >> 12) & 0x3F]);
            encoded.append("==");
        }
        return encoded.toString();
    }

}
