package com.galmerio.kyoprint.utils;

import com.galmerio.kyoprint.jpdflib.PdfDefs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Code tables of the print path.
 */
public class Mappings {

    /**
     * Devmode paper size code to its printable area (1/600 inch; the paper less the device
     * margins).
     */
    public static final Map<Short, PdfDefs.MediaSize> paperSizeIdToDimensions;

    static {
        Map<Short, PdfDefs.MediaSize> m = new HashMap<Short, PdfDefs.MediaSize>();
        m.put((short) 1, new PdfDefs.MediaSize(4966, 6466));    // Letter
        m.put((short) 4, new PdfDefs.MediaSize(6466, 10066));   // Ledger
        m.put((short) 5, new PdfDefs.MediaSize(4966, 8266));    // Legal
        m.put((short) 6, new PdfDefs.MediaSize(3166, 4900));    // Statement
        m.put((short) 8, new PdfDefs.MediaSize(6850, 9758));    // A3
        m.put((short) 9, new PdfDefs.MediaSize(4791, 6850));    // A4
        m.put((short) 11, new PdfDefs.MediaSize(3333, 4791));   // A5
        m.put((short) 12, new PdfDefs.MediaSize(5870, 8433));   // B4
        m.put((short) 13, new PdfDefs.MediaSize(4133, 5870));   // B5
        m.put((short) 14, new PdfDefs.MediaSize(4791, 7591));   // Folio
        m.put((short) 43, new PdfDefs.MediaSize(2207, 3341));   // Hagaki
        m.put((short) 70, new PdfDefs.MediaSize(2317, 3333));   // A6
        m.put((short) 88, new PdfDefs.MediaSize(2858, 4133));   // B6
        paperSizeIdToDimensions = Collections.unmodifiableMap(m);
    }
}
