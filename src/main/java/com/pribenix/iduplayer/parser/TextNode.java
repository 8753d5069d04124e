package com.pribenix.iduplayer.parser;

/**
 * Text between tags. parentTagNode is null at the root level. Inside a script tag, '<' is kept
 * unless it starts the closing tag.
 */
public class TextNode extends Node
{
    protected String  parsedText;
    
    private TagNode parentTagNode = null;

    public TextNode(SubtitleParser subtitleparser, TagNode parentTagNode)
    {
        this.subtitleparser = subtitleparser;
        this.parentTagNode = parentTagNode;
    }

    @Override
    public void parse()
    {
        // parsedText is reset first. At end of input the method returns without copying the
        // buffer, so text read up to that point is not kept and parsedText stays "".
        StringBuffer parsedTextBuffer = new StringBuffer();
        parsedText = "";

        while (true)
        {
            char ch = subtitleparser.getNextChar();
            if (ch == (char) SubtitleParser.EOF) {
                return;     // no more text found.
            }
            if (ch == '<') {
                if (parentTagNode == null) {
                    // if it is root node.
                    subtitleparser.setCursor(-1);
                    parsedText = parsedTextBuffer.toString();
                    return;
                } else {
                    if (parentTagNode.getTagName().equalsIgnoreCase("script")) {
                        // inside a script subtree
                        // don't consider sub opening tag(ex. <abc> ).
                        int startIndex = subtitleparser.getCursor();
                        // Looks at the next 8 characters after the '<' (getSubString includes both
                        // ends, cursor to cursor + "/script".length()). Only
                        // "script" or "SCRIPT" match; a mixed case such as "Script" stays part of
                        // the text.
                        String strPreCon = subtitleparser.getSubString(startIndex, startIndex + "/script".length() );
                        if (strPreCon.indexOf("script") > -1 || strPreCon.indexOf("SCRIPT") > -1) {
                            // end tag detected.
                            subtitleparser.setCursor(-1);
                            parsedText = parsedTextBuffer.toString();
                            return;
                        } else {
                            parsedTextBuffer.append(ch);
                        }
                    } else {
                        // outside a script subtree any tag ends the text, as at the root
                        subtitleparser.setCursor(-1);
                        parsedText = parsedTextBuffer.toString();
                        return;
                    }
                }
            } else {
               // CR and LF are dropped, so line breaks never reach parsedText.
               if (ch != '\r' && ch != '\n') parsedTextBuffer.append(ch);
            }
        }
    }

    /**
     * Null until parse() has run; never null afterwards.
     */
    public String getParsedText()
    {
        return parsedText;
    }

    @Override
    public String toString()
    {
        return parsedText;
    }

}
