/*
 * Stand-in for Google Play billing (IabHelper API), which is not served here. It answers unpaid:
 * see IabHelper. Holds only the members the app calls.
 */
package com.renneza.ilockersecurenotes.inapppurchase;

/**
 * The outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
