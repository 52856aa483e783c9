package com.galmerio.mobilesdk.pdflib;

/**
 * A PDF page raster of the mobile SDK. The app only declares fields of this type and never uses
 * them, so it has no members.
 */
public class PdfRaster {
}
