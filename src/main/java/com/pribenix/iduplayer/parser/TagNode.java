package com.pribenix.iduplayer.parser;

import java.util.Hashtable;

/**
 * One tag, read from '<' to the closing '>'. The name is kept as written, with a leading '/' for a
 * closing tag, and attribute values are stored without their quotes.
 */
public class TagNode extends Node {

    private String tagName = "";
    private boolean isClosedTag = false;
    private Hashtable<String, String> attrs = null;

    public TagNode(SubtitleParser sparser) {
        subtitleparser = sparser;
    }

    /**
     * "FONT" for &lt;FONT ...&gt; and "/FONT" for &lt;/FONT&gt;. Never null.
     */
    public String getTagName() {
        return tagName;
    }

    public boolean isClosedTag() {
        return isClosedTag;
    }

    /**
     * Attribute name as written to its unquoted value, or null when the tag has none. An attribute
     * without a value maps to "".
     */
    public Hashtable<String, String> getAttrs() {
        return attrs;
    }

    /**
     * The caller leaves the cursor on the '<'. When spaces follow the '<' it leaves the cursor on
     * the last of them instead, so a tag may also start without its '<'. Reading stops after the
     * first '>' outside quotes, or at EOF.
     */
    @Override
    public void parse() {
        StringBuffer ssBuf = new StringBuffer();
        StringBuffer nameBuf = new StringBuffer();
        StringBuffer attrNameBuf = new StringBuffer();
        StringBuffer attrValueBuf = new StringBuffer();
        char quote = 0;
        TagType state = TagType.NOT_PARSED;

        while (state != TagType.TAG_END) {
            char cchar = subtitleparser.getNextChar();
            if (cchar == (char) SubtitleParser.EOF) {
                break;
            }
            ssBuf.append(cchar);
            boolean isSpace = Character.isWhitespace(cchar);

            switch (state) {
            case NOT_PARSED:
                if (cchar == '<') {
                    state = TagType.TAG_START;
                    break;
                }
                // no '<' ("< FONT>"), so this is already what follows it
            case TAG_START:
                if (cchar == '/') {
                    isClosedTag = true;
                    nameBuf.append(cchar);
                    state = TagType.CLOSED_TAG;
                }
                else if (cchar == '>') {
                    state = TagType.TAG_END;
                }
                else if (!isSpace) {
                    nameBuf.append(cchar);
                    state = TagType.TAG_NAME;
                }
                break;
            case CLOSED_TAG:
                if (cchar == '>') {
                    state = TagType.TAG_END;
                }
                else if (!isSpace) {
                    nameBuf.append(cchar);
                    state = TagType.TAG_NAME;
                }
                break;
            case TAG_NAME:
                if (cchar == '>') {
                    state = TagType.TAG_END;
                }
                // a '/' ends the name too, so "<BR/>" is named "BR"
                else if (isSpace || cchar == '/') {
                    state = TagType.TAG_NAME_END;
                }
                else {
                    nameBuf.append(cchar);
                }
                break;
            case TAG_NAME_END:
            case ATTR_VALUE_END:
                if (cchar == '>') {
                    state = TagType.TAG_END;
                }
                else if (!isSpace && cchar != '/') {
                    attrNameBuf.append(cchar);
                    state = TagType.ATTR_NAME;
                }
                break;
            case ATTR_NAME:
                if (cchar == '=') {
                    state = TagType.ATTR_NAME_END_HAVE_VALUE;
                }
                else if (cchar == '>') {
                    putAttr(attrNameBuf, attrValueBuf);
                    state = TagType.TAG_END;
                }
                else if (isSpace) {
                    state = TagType.ATTR_NAME_END;
                }
                else {
                    attrNameBuf.append(cchar);
                }
                break;
            case ATTR_NAME_END:
                if (cchar == '=') {
                    state = TagType.ATTR_NAME_END_HAVE_VALUE;
                }
                else if (cchar == '>') {
                    putAttr(attrNameBuf, attrValueBuf);
                    state = TagType.TAG_END;
                }
                else if (!isSpace) {
                    // the previous attribute had no value
                    putAttr(attrNameBuf, attrValueBuf);
                    attrNameBuf.append(cchar);
                    state = TagType.ATTR_NAME;
                }
                break;
            case ATTR_NAME_END_HAVE_VALUE:
                if (cchar == '"' || cchar == '\'') {
                    quote = cchar;
                    state = TagType.ATTR_VALUE;
                }
                else if (cchar == '>') {
                    putAttr(attrNameBuf, attrValueBuf);
                    state = TagType.TAG_END;
                }
                else if (!isSpace) {
                    quote = 0;
                    attrValueBuf.append(cchar);
                    state = TagType.ATTR_VALUE;
                }
                break;
            case ATTR_VALUE:
                if (quote != 0) {
                    // a quoted value runs to the matching quote, '>' and spaces included
                    if (cchar == quote) {
                        putAttr(attrNameBuf, attrValueBuf);
                        state = TagType.ATTR_VALUE_END;
                    }
                    else {
                        attrValueBuf.append(cchar);
                    }
                }
                else if (cchar == '>') {
                    putAttr(attrNameBuf, attrValueBuf);
                    state = TagType.TAG_END;
                }
                else if (isSpace) {
                    putAttr(attrNameBuf, attrValueBuf);
                    state = TagType.ATTR_VALUE_END;
                }
                else {
                    attrValueBuf.append(cchar);
                }
                break;
            default:
                break;
            }
        }
        tagName = nameBuf.toString();
        parsedToken = ssBuf.toString();
    }

    /**
     * Stores the pending attribute and empties both buffers. The value is trimmed, because
     * SubtitleManager hands the Start value straight to Integer.parseInt.
     */
    private void putAttr(StringBuffer attrNameBuf, StringBuffer attrValueBuf) {
        if (attrNameBuf.length() > 0) {
            if (attrs == null) {
                attrs = new Hashtable<String, String>();
            }
            attrs.put(attrNameBuf.toString(), attrValueBuf.toString().trim());
        }
        attrNameBuf.setLength(0);
        attrValueBuf.setLength(0);
    }

    /**
     * The tag name is kept, since SubtitleManager still asks the last open tag for its name after
     * clearing it.
     */
    @Override
    public void Clear() {
        super.Clear();
        if (attrs != null) {
            attrs.clear();
            attrs = null;
        }
    }
}
