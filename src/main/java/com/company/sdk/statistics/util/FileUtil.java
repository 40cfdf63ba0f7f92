/*
 * Declares an empty public class in this package; it has no members.
 */
package com.company.sdk.statistics.util;

public class FileUtil {}
