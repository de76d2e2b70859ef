/*
 * Lists three multipart formatting modes as constants with no behavior.
 */
package com.pelvelor.anar.apachelibs;

public enum HttpMultipartMode {
    STRICT,
    BROWSER_COMPATIBLE,
    RFC6532
}
