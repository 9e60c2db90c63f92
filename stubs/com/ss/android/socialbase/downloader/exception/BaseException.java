// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// a download's failure, with the engine's error code.
package com.ss.android.socialbase.downloader.exception;

public class BaseException extends Exception {
    private final int errorCode;

    public BaseException(int errorCode, String errorMessage) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return String.valueOf(getMessage());
    }
}
