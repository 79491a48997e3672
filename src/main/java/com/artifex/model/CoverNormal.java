package com.artifex.model;

import org.simpleframework.xml.Root;

/**
 * The same cover-normal element, under the name BookConfig uses.
 */
@Root(name = "cover-normal", strict = false)
public class CoverNormal extends Cover_normal {
}
