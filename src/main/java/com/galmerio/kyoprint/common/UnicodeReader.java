/*
 * Wraps a byte stream so that the first read peeks at up to three bytes and picks the encoding
 * from a byte order mark. It then pushes back every byte after the mark and decodes the rest with
 * one InputStreamReader, built once.
 */
package com.galmerio.kyoprint.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

/**
 * Reads text in the encoding its byte order mark names (UTF-8, UTF-16 BE/LE), skipping the mark;
 * text without one is read in the given encoding.
 */
public class UnicodeReader extends Reader {

    private final PushbackInputStream mIn;
    private final String mDefaultEncoding;
    private InputStreamReader mReader;

    public UnicodeReader(InputStream in, String defaultEncoding) {
        // A pushback room of 3 matches the longest mark checked, so every peeked byte can be
        // unread.
        mIn = new PushbackInputStream(in, 3);
        mDefaultEncoding = defaultEncoding;
    }

    private Reader reader() throws IOException {
        if (mReader == null) {
            byte[] bom = new byte[3];
            int n = mIn.read(bom, 0, 3);
            String encoding = mDefaultEncoding;
            int skip = 0;
            // Java bytes are signed, so each one is masked with 0xFF before it is compared with
            // values such as 0xEF.
            if (n == 3 && (bom[0] & 0xFF) == 0xEF && (bom[1] & 0xFF) == 0xBB && (bom[2] & 0xFF) == 0xBF) {
                encoding = "UTF-8";
                skip = 3;
            } else if (n >= 2 && (bom[0] & 0xFF) == 0xFE && (bom[1] & 0xFF) == 0xFF) {
                encoding = "UTF-16BE";
                skip = 2;
            } else if (n >= 2 && (bom[0] & 0xFF) == 0xFF && (bom[1] & 0xFF) == 0xFE) {
                encoding = "UTF-16LE";
                skip = 2;
            }
            // Example: FF FE 41 gives n=3 and skip=2, so only byte 41 goes back. An empty stream
            // gives n=-1, and nothing is unread.
            if (n > skip) {
                mIn.unread(bom, skip, n - skip);
            }
            mReader = new InputStreamReader(mIn, encoding);
        }
        return mReader;
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        return reader().read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        mIn.close();
    }
}
