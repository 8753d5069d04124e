/*
 * Reads the body of a markup comment from the current cursor of the shared SubtitleParser and
 * stops at EOF or at the closing '>'. Single and double quotes toggle a quoted state in which '<',
 * '>' and '-' are kept literally. Outside quotes, a nested "<!" and its dashes are consumed
 * without being kept. A "<!" with no dash after it marks a declaration-style tag that the next
 * unquoted '>' ends. Dashes that belong to a closing "-->" are dropped.
 */
package com.pribenix.iduplayer.parser;

public class CommentNode extends Node {

    private String commentString = "";
    private boolean isTag = false;

    public CommentNode(SubtitleParser sparser) {
        subtitleparser = sparser;
    }

    public String getCommentString() {
        return commentString;
    }

    @Override
    public void parse() {
        StringBuffer sbuf = new StringBuffer();
        StringBuffer ssBuf = new StringBuffer();
        boolean single_quote = false;
        boolean double_quote = false;
        while (true) {
            char cchar = subtitleparser.getNextChar();
            if (cchar == (char) SubtitleParser.EOF) {
                break;
            }
            ssBuf.append(cchar);
            if (cchar == '<') {
                if (single_quote || double_quote) {
                    sbuf.append(cchar);
                    continue;
                }
                // getNextChar has already moved the cursor past '<', so getCurrentChar is a
                // one-character lookahead at what follows it.
                char nchar = subtitleparser.getCurrentChar();
                if (nchar == '!') {
                    nchar = subtitleparser.getNextChar();
                    if (subtitleparser.getCurrentChar() == '-') {
                        while (true) {
                            nchar = subtitleparser.getNextChar();
                            if (nchar != '-') {
                                break;
                            }
                        }
                    }
                    else {
                        isTag = true;
                    }
                }
                else {
                    sbuf.append(cchar);
                }
            }
            else if (cchar == '\'') {
                if (single_quote)
                    single_quote = false;
                else
                    single_quote = true;
                sbuf.append(cchar);
            }
            // check quote "
            else if (cchar == '"') {
                if (double_quote)
                    double_quote = false;
                else
                    double_quote = true;
                sbuf.append(cchar);
            }
            else if (cchar == '>') {
                if (single_quote == true || double_quote) {
                    sbuf.append(cchar);
                    continue;
                }

                // After reading '>', the cursor sits just past it, so cursor - 2 is the character
                // before '>'. In "-->" that character is '-', which ends the comment.
                if (isTag == true
                        || subtitleparser.getChar(subtitleparser.getCursor() - 2) == '-') {
                    break;
                }
                else {
                    sbuf.append(cchar);
                }
            }
            // keep '-' unless a '>' follows within the next few chars
            else if (cchar == '-') {
                if (single_quote == true || double_quote) {
                    sbuf.append(cchar);
                    continue;
                }
                // Scans the five characters after the dash. With "a - b>" the '>' is two
                // characters ahead, so i stops at 2 and the dash is dropped. A dash with no '>' in
                // that range reaches i = 5 and is kept.
                int nhTempCursor = subtitleparser.getCursor();
                int i = 0;
                char cNextChar = 0;
                while (true) {
                    cNextChar = subtitleparser.getChar(nhTempCursor++);
                    if (cNextChar == '>' || i >= 5) {
                        break;
                    }

                    i++;
                }
                if (i >= 5) {
                    sbuf.append(cchar);
                }
            }
            else {
                sbuf.append(cchar);
            }
        }
        // The token holds every character read at the top of the loop, raw, including '<' and
        // quotes. The comment string holds the filtered text.
        parsedToken = ssBuf.toString();
        commentString = sbuf.toString();
    }
}
