/*
 * Declares an empty class with no fields or methods.
 */
package com.pelvelor.anar;

public class DiskCache {
}
