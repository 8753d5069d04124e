package com.pribenix.iduplayer.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class SubtitleParser {
    public static int EOF = -1;
    private boolean isValid = false;
    private int cursor = 0;
    private StringBuffer sBuf = null;

    public SubtitleParser(File FilePath, String byteorder) {
        isValid = false;
        initCursor();
        // isValid is true only when the whole file was read, and the readers check it before
        // touching sBuf.
        isValid = loadDataFile(FilePath, byteorder);
    }

    public void Clear() {
        sBuf = null;
        isValid = false;
    }

    public void initCursor() {
        cursor = 0;
    }

    public boolean IsValid() {
        return isValid;
    }

    /**
     * byteorder is the charset name passed to InputStreamReader. An unknown charset, a missing
     * file or a read error returns false, and a read error also drops sBuf.
     */
    private boolean loadDataFile(File FilePath, String byteorder) {
        boolean isOpen = false;
        cursor = 0;
        BufferedReader br = null;
        FileInputStream in = null;
        try {
            in = new FileInputStream(FilePath);
            br = new BufferedReader(new InputStreamReader(in, byteorder));
        } catch (UnsupportedEncodingException e) {
            if (isOpen) {
                try {
                    br.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            try {
                in.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            }
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            if (isOpen) {
                try {
                    br.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        }

        sBuf = new StringBuffer();
        String line;
        try {
            while ((line = br.readLine()) != null) {
                // readLine strips "\n", "\r" or "\r\n", so appending "\r\n" gives every line,
                // including the last, the same two-character ending that SrtNode tests for.
                sBuf.append(line + "\r\n");
            }
        } catch (IOException ioe) {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (sBuf != null)
                sBuf = null;
            ioe.printStackTrace();
            return false;
        }
        // Shrinks the capacity to the text length. getNextChar and setCursor bound the cursor by
        // capacity(), not length().
        sBuf.trimToSize();
        if (br != null) {
            try {
                br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    public char getNextChar() {
        if (!isValid || sBuf == null || sBuf.length() <= 0)
            return (char) EOF;

        if (cursor < sBuf.capacity())
            return sBuf.charAt(cursor++);
        return (char) EOF;
    }

    public boolean setCursor(int nOffset) {
        // The offset is relative, so setCursor(-1) steps back over the character just read. A
        // result below 0, or at or past the end, leaves the cursor unchanged and returns false.
        if (isValid != true || cursor + nOffset < 0 || cursor + nOffset >= sBuf.capacity())
            return false;
        cursor += nOffset;
        return true;
    }
    
    public int getCursor() {
        return cursor;
    }

    public char getChar(int index) {
        if (!isValid || sBuf == null || index >= sBuf.length())
            return (char) EOF;
        return sBuf.charAt(index);
    }

    public String getSubString(int start, int to) {
        if (isValid != true || to <= start) {
            return null;
        }

        String retStr = "";
        for (int i = start; i <= to; i++) {
            retStr += getChar(i);
        }
        return retStr;
    }

    public char getCurrentChar() {
        if (!isValid || sBuf == null || cursor >= sBuf.length())
            return (char) EOF;
        return sBuf.charAt(cursor);
    }
}
