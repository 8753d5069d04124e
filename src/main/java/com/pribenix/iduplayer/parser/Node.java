package com.pribenix.iduplayer.parser;

/**
 * One token read from a SubtitleParser. parsedToken holds the raw characters the token was read
 * from.
 */
public abstract class Node {

    protected SubtitleParser subtitleparser = null;
    protected String parsedToken = null;

    public abstract void parse();

    /**
     * Called once the token has been used, to release what it holds.
     */
    public void Clear() {
        parsedToken = null;
    }
}
