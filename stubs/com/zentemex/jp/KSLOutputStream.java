/*
 * Stand-in for the maker's KSL encryption library (see KSL): the stream that writes an encrypted
 * file; closing it completes the file.
 */
package com.zentemex.jp;

import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

public class KSLOutputStream extends CipherOutputStream {
    KSLOutputStream(OutputStream out, Cipher cipher) {
        super(out, cipher);
    }
}
