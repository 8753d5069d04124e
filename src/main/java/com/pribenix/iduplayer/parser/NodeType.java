/*
 * Lists the node kinds: opening and closed tags, tag values, comments and script values.
 */
package com.pribenix.iduplayer.parser;

public enum NodeType {
    TAG, CLOSED_TAG, 
    TAG_VALUE,
    COMMENT, SCRIPT_VALUE
};
