package com.galmerio.kcl.tiff.exceptions;

/**
 * The file is not a readable TIFF: a wrong header or a broken directory chain.
 */
public class InvalidTiffFileException extends Exception {

    public InvalidTiffFileException(String message) {
        super(message);
    }

    public InvalidTiffFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
