package com.artifex.util;

/**
 * The app's XMLUtil, under the name this package uses.
 */
public class XMLUtil extends com.norvetro.classbook.app.util.XMLUtil {
}
