package com.pribenix.iduplayer.parser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Guesses a file's charset from its first bytes.
 */
public class CharsetToolkit {

    /**
     * A byte-order mark decides first. Otherwise the first bufferLength bytes are UTF-8 when they
     * hold at least one multi-byte UTF-8 sequence and no invalid one. Anything else, plain ASCII
     * included, gives defaultCharset.
     */
    public static Charset guessEncoding(File f, int bufferLength, Charset defaultCharset)
            throws FileNotFoundException, IOException {
        byte[] buffer = new byte[bufferLength];
        int length = 0;
        FileInputStream fis = new FileInputStream(f);
        try {
            while (length < bufferLength) {
                int read = fis.read(buffer, length, bufferLength - length);
                if (read < 0) {
                    break;
                }
                length += read;
            }
        } finally {
            fis.close();
        }

        if (length >= 3 && (buffer[0] & 0xff) == 0xEF && (buffer[1] & 0xff) == 0xBB
                && (buffer[2] & 0xff) == 0xBF) {
            return Charset.forName("UTF-8");
        }
        if (length >= 2 && (buffer[0] & 0xff) == 0xFF && (buffer[1] & 0xff) == 0xFE) {
            return Charset.forName("UTF-16LE");
        }
        if (length >= 2 && (buffer[0] & 0xff) == 0xFE && (buffer[1] & 0xff) == 0xFF) {
            return Charset.forName("UTF-16BE");
        }

        boolean hasMultiByte = false;
        int i = 0;
        while (i < length) {
            int b = buffer[i] & 0xff;
            int trail;
            if (b < 0x80) {
                i++;
                continue;
            }
            else if (b >= 0xC2 && b <= 0xDF) {
                trail = 1;
            }
            else if (b >= 0xE0 && b <= 0xEF) {
                trail = 2;
            }
            else if (b >= 0xF0 && b <= 0xF4) {
                trail = 3;
            }
            else {
                return defaultCharset;
            }
            // A sequence cut off by the end of a full buffer may go on in the file, so it is not
            // counted against it. Cut off by the end of the file, it is invalid.
            if (i + trail >= length) {
                if (length < bufferLength) {
                    return defaultCharset;
                }
                break;
            }
            for (int j = 1; j <= trail; j++) {
                int c = buffer[i + j] & 0xff;
                if (c < 0x80 || c > 0xBF) {
                    return defaultCharset;
                }
            }
            hasMultiByte = true;
            i += trail + 1;
        }

        return hasMultiByte ? Charset.forName("UTF-8") : defaultCharset;
    }
}
