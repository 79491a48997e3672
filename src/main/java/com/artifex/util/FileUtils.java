package com.artifex.util;

/**
 * The app's FileUtils, under the name this package uses.
 */
public class FileUtils extends com.norvetro.classbook.app.util.FileUtils {
}
