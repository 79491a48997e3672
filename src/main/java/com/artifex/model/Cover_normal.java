package com.artifex.model;

import org.simpleframework.xml.Root;

/**
 * The cover-normal element of a book's config.xml. Nothing reads its content, so any content is
 * accepted.
 */
@Root(name = "cover-normal", strict = false)
public class Cover_normal {
}
