// Stand-in for the download engine (com.ss.android.socialbase.downloader), which can't be had:
// an HTTP status that isn't 2xx.
package com.ss.android.socialbase.downloader.exception;

public class DownloadHttpException extends BaseException {
    public static final int ERROR_HTTP = 1081;
    private final int httpStatusCode;

    public DownloadHttpException(int httpStatusCode, String errorMessage) {
        super(ERROR_HTTP, errorMessage);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
