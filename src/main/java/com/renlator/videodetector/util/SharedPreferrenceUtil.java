/*
 * Declares an empty class with no fields or methods.
 */
package com.renlator.videodetector.util;

public class SharedPreferrenceUtil {
}
