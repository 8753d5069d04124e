/*
 * Lists positions within a tag, from unparsed through its name and attributes to its end.
 */
package com.pribenix.iduplayer.parser;

public enum TagType {
    NOT_PARSED, 
    TAG_START, CLOSED_TAG, 
    TAG_NAME, TAG_NAME_END, 
    ATTR_NAME, ATTR_NAME_END, ATTR_NAME_END_HAVE_VALUE, 
    ATTR_VALUE, 
    ATTR_VALUE_END, 
    TAG_END
};

// ATTR_NAME_END_HAVE_VALUE => 태그에 값이 있음을 알림
