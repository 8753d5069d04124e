/*
 * Holds one subtitle cue: its index, its start, end and next times, an upper-cased class name, and
 * a list of text runs that each carry an optional RGB color. addText adds runs one by one and
 * resolves a color name or numeric string to an int. getText later appends every run to a
 * SpannableStringBuilder, with a foreground color span on each colored run. Times default to -1,
 * and compareTo orders cues by start time only.
 */
package com.pribenix.iduplayer.parser;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.HashMap;

public class SubtitleData implements Comparable<Object> {
    /**
     * Named colors are stored as 24-bit RGB with no alpha; getText adds the opaque alpha byte when
     * it applies them.
     */
    private static HashMap<String, Integer> COLORS = buildColorMap();

    private class StringData {
        /**
         * -1 means no color was given or the color string could not be parsed, and getText then
         * adds no span.
         */
        int nColor  = -1;
        String sText = "";
        public StringData(int nColorValue, String sOrignalString) {
            this.nColor = nColorValue;
            this.sText = sOrignalString;
        }
    }

    private int nIndex = 0;
    private int nTime = -1;
    private int nEndTime = -1;
    private int nNextTime = -1;
    private String sClassName = "UNKNOWN";
    private ArrayList<StringData> StringDataList = new ArrayList<StringData>();

    private static HashMap<String, Integer> buildColorMap() {
        HashMap<String, Integer> COLORS = new HashMap<String, Integer>();
        COLORS.put("aqua", 0x00ffff);
        COLORS.put("black", 0x000000);
        COLORS.put("blue", 0x0000ff);
        COLORS.put("fuchsia", 0xff00ff);
        COLORS.put("green", 0x008000);
        COLORS.put("grey", 0x808080);
        COLORS.put("lime", 0x00ff00);
        COLORS.put("maroon", 0x800000);
        COLORS.put("navy", 0x000080);
        COLORS.put("olive", 0x808000);
        COLORS.put("purple", 0x800080);
        COLORS.put("red", 0xff0000);
        COLORS.put("silver", 0xc0c0c0);
        COLORS.put("teal", 0x008080);
        COLORS.put("white", 0xffffff);
        COLORS.put("yellow", 0xffff00);
        return COLORS;
    }

    public void setIndex(int index) {
        nIndex = index;
    }

    public int getIndex() {
        return nIndex;
    }

    public void setTime(int nTime) {
        this.nTime = nTime;
    }

    public int getTime() {
        return nTime;
    }

    public void setEndTime(int nEndTime) {
        this.nEndTime = nEndTime;
    }
    
    public int getEndTime() {
        return nEndTime;
    }
    
    public void setNextTime(int nNextTime) {

        this.nNextTime = nNextTime;
    }

    public int getNextTime() {
        return nNextTime;
    }
    public void setClassName(String sName) {
        // Stored upper-cased, so "abc" is kept as "ABC". A null name throws NullPointerException.
        this.sClassName = sName.toUpperCase();
    }

    public String getClassName() {
        return this.sClassName;
    }

    public int getTextCount() {
        return StringDataList != null ? StringDataList.size() : 0;
    }

    /**
     * Null or empty text is ignored. An empty or null color stores -1, so the run is later
     * appended without a span.
     */
    public void addText(String scolor, String sText) {
        if (sText != null && sText.length() > 0 && this.StringDataList != null) {
            //check color
            if (scolor != null && scolor.length() > 0) {
                int nColorValue = String2Color(scolor);
                StringDataList.add(new StringData(nColorValue, sText));
            } else {
                StringDataList.add(new StringData(-1, sText));
            }
        }
    }

    /**
     * Parses an optional '-' and then a radix prefix: "0x" or "#" for hex, a leading '0' for
     * octal, otherwise decimal. "#ff0000" gives 16711680, "010" gives 8 and "0" gives 0. Only a
     * null input returns defaultValue; bad digits throw NumberFormatException.
     */
    public int convertValueToInt(CharSequence charSeq, int defaultValue) {
        if (null != charSeq) {
            String nm = charSeq.toString();

            int value = 0;
            int sign = 1;
            int index = 0;
            final int length = nm.length();
            int char0 = nm.charAt(0);
            int radix = 10;
            if ('-' == char0) {
                sign = -1;
                ++index;
            }

            char0 = nm.charAt(index);
            if ('0' == char0) {
                if (index == (length - 1))
                    return 0;

                char0 = nm.charAt(index + 1);
                if ('x' == char0 || 'X' == char0) {
                    radix = 16;
                    index += 2;
                } else {
                    radix = 8;
                    ++index;
                }
            } else if ('#' == char0) {
                radix = 16;
                ++index;
            }
            value = Integer.parseInt(nm.substring(index), radix);

            return sign * value;
        }

        return defaultValue;
    }

    /**
     * Color names are looked up case-insensitively first, and anything else is parsed as a number.
     * A value that Integer.parseInt rejects, such as "#ffffffff", which exceeds the int range,
     * leaves -1.
     */
    private int String2Color(String scolor) {
        int nColor = -1;
        Integer colorInt = COLORS.get(scolor.toLowerCase());
        if (colorInt != null) {
            nColor = colorInt;
        } else {
            try {
                nColor = convertValueToInt(scolor, -1);
            } catch (NumberFormatException e) {
            }
        }
        return nColor;
    }

    public void getText(SpannableStringBuilder outstr) {
        if (StringDataList != null && StringDataList.size() > 0 && outstr != null) {
            for (int i=0; i<StringDataList.size(); i++) {
                StringData data = StringDataList.get(i);
                if (data != null && data.sText.length() > 0) {
                    // Each run's span starts where the builder ended before this append, so text
                    // already in outstr keeps its own spans.
                    int nStart = outstr.length() >= 0 ? outstr.length() : 0;
                    outstr.append(data.sText);
                    // SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended after this run from taking on
                    // its color. OR-ing with 0xff000000 makes the color opaque, so red 0xff0000
                    // becomes 0xffff0000.
                    if (data.nColor != -1 && outstr.length() > 0)
                        outstr.setSpan(new ForegroundColorSpan(0xff000000 | data.nColor), nStart, outstr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            
        }
    }
    
    @Override
    public int compareTo(Object another) {
        // The cast is unchecked, so comparing with anything other than SubtitleData throws
        // ClassCastException. Equal start times compare as 0.
        SubtitleData s = (SubtitleData) another;
        return this.getTime() > s.getTime() ? 1 : this.getTime() < s.getTime() ? -1 : 0;
    }
}
