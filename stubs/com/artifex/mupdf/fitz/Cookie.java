/*
 * Stand-in for com.artifex.mupdf.fitz.Cookie of the MuPDF native engine (not served): the cancel
 * flag of one drawing job. abort() asks the job to stop; the MuPDFCore stand-in reads isAborted()
 * before and after it renders. destroy() ends the cookie's use.
 */
package com.artifex.mupdf.fitz;

public class Cookie {
	private volatile boolean aborted;

	public void abort() {
		aborted = true;
	}

	public boolean isAborted() {
		return aborted;
	}

	public void destroy() {
		aborted = true;
	}
}
