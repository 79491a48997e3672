package com.artifex.mupdf;

/**
 * Result type of the reader's alert task (MuPDFActivity.mAlertTask); that task is never started,
 * so the type holds nothing.
 */
public class MuPDFAlert {
}
