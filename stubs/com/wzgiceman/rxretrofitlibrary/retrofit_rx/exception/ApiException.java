// Small stand-in for the unpublished RxRetrofit library (com.wzgiceman.rxretrofitlibrary), written from the
// app's calls: the failure handed to HttpOnNextListener.onError, with a code and a message fit to show the user.
package com.wzgiceman.rxretrofitlibrary.retrofit_rx.exception;

public class ApiException extends RuntimeException {
    private final int code;
    private final String displayMessage;

    public ApiException(Throwable cause, int code, String displayMessage) {
        super(displayMessage, cause);
        this.code = code;
        this.displayMessage = displayMessage;
    }

    public int getCode() {
        return code;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
