/*
 * Declares a public class in the util package with no fields or methods.
 */
package com.galtetro.app.util;

public class FilterUtils {
}
