/*
 * Stand-in for the maker's KSL encryption library (see KSL): its unchecked error, with a code;
 * 5 means a file that can't be decrypted.
 */
package com.zentemex.jp;

public class KSLException extends RuntimeException {
    private final int errorCode;

    public KSLException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
