/*
 * Declares an empty utility class with no members.
 */
package com.pingan.pavoipphone.util;

public class ActivityUtil {
}
