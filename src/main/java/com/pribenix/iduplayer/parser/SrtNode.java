/*
 * Collects a run of plain text from the shared SubtitleParser cursor and stores it in parsedText.
 * It stops at a markup '<', at the end of the current line or at EOF. Inside a script parent, a
 * '<' counts as text unless "script" follows it, so a script body is read up to its closing tag.
 * When the text stops at '<', the cursor is stepped back one so the next node reads that '<'
 * again.
 */
package com.pribenix.iduplayer.parser;

public class SrtNode extends Node {

    protected String parsedText;
    private TagNode parentTagNode = null;
    public SrtNode(SubtitleParser sparser, TagNode parent) {
        subtitleparser = sparser;
        parentTagNode = parent;
    }

    @Override
    public void parse() {
        StringBuffer buffer = new StringBuffer();
        parsedText = "";
        while (true) {
            char cchar = subtitleparser.getNextChar();
            if (cchar == (char) SubtitleParser.EOF) {
                break;
            }
            if (cchar == '<') {
                if (parentTagNode != null) {
                    if (parentTagNode.getTagName().equalsIgnoreCase("script")) {
                        int nCurrentCurer = subtitleparser.getCursor();
                        // getSubString includes both ends, so this reads the eight characters
                        // after '<'. For "</script>" those are "/script>", which contains
                        // "script".
                        String strPreCon = subtitleparser.getSubString(nCurrentCurer,
                                nCurrentCurer + "/script".length());
                        // To avoid closed char with "/script"
                        if (strPreCon.indexOf("script") > -1
                                || strPreCon.indexOf("SCRIPT") > -1) {
                            subtitleparser.setCursor(-1);
                            break;
                        }
                        else {
                            buffer.append(cchar);
                            continue;
                        }
                    }
                }
                else {
                    subtitleparser.setCursor(-1);
                    break;
                }
            }

            // Process an empty line
            else if (cchar == '\r' && subtitleparser.getCurrentChar() == '\n') {
                // Lines are loaded ending in "\r\n", so these are the two characters after the
                // '\n'. A newline is kept only when more text follows, not a blank line or EOF,
                // and then the '\n' is consumed and the node ends.
                char nextchar = subtitleparser.getChar(subtitleparser.getCursor() + 1);
                char nextnextchar = subtitleparser.getChar(subtitleparser.getCursor() + 2);
                if (nextchar != '\r' && nextchar != (char) SubtitleParser.EOF && nextnextchar != '\n'
                        && nextnextchar != (char) SubtitleParser.EOF) {
                    buffer.append('\n');
                }
                cchar = subtitleparser.getNextChar();
                
                break;
            }
            else {
                buffer.append(cchar);
            }
        }
        parsedText = buffer.toString();
    }

    public String getParsedText() {
        return parsedText;
    }

    @Override
    public String toString() {
        return parsedText;
    }
    
}
