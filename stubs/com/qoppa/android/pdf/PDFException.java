/*
 * Stand-in for the Qoppa PDF library's PDFException (not served by any registry): the checked
 * error of the PDF stand-ins in com.qoppa, thrown when a PDF can't be read, opened or changed.
 */
package com.qoppa.android.pdf;

public class PDFException extends Exception {

    public PDFException(String message, Throwable cause) {
        super(message, cause);
    }
}
