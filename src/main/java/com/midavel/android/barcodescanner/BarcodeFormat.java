/*
 * Turns the integer format constants of the Vision Barcode class into fixed names through one
 * switch, and any value it does not list yields "UNKNOWN".
 */
package com.midavel.android.barcodescanner;

import com.google.android.gms.vision.barcode.Barcode;

/**
 * Names of the barcode formats reported to JS.
 */
public class BarcodeFormat {

    /**
     * Only the static lookup is used, so no instances are made.
     */
    private BarcodeFormat() {
    }

    public static String getFormat(int format) {
        switch (format) {
            case Barcode.CODE_128: return "CODE_128";
            case Barcode.CODE_39: return "CODE_39";
            case Barcode.CODE_93: return "CODE_93";
            case Barcode.CODABAR: return "CODABAR";
            case Barcode.DATA_MATRIX: return "DATA_MATRIX";
            case Barcode.EAN_13: return "EAN_13";
            case Barcode.EAN_8: return "EAN_8";
            case Barcode.ITF: return "ITF";
            case Barcode.QR_CODE: return "QR_CODE";
            case Barcode.UPC_A: return "UPC_A";
            case Barcode.UPC_E: return "UPC_E";
            // The name differs from the constant: PDF417 is reported with an underscore, as
            // "PDF_417".
            case Barcode.PDF417: return "PDF_417";
            case Barcode.AZTEC: return "AZTEC";
            default: return "UNKNOWN";
        }
    }
}
