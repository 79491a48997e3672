package com.artifex.model;

import org.simpleframework.xml.Root;

/**
 * The cover-small element of a book's config.xml. Nothing reads its content, so any content is
 * accepted.
 */
@Root(name = "cover-small", strict = false)
public class Cover_small {
}
