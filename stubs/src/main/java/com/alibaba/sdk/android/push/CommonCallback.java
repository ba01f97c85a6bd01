/*
 * Stand-in for the push SDK's CommonCallback (the SDK is served by no registry here): the answer
 * to a registration.
 */
package com.alibaba.sdk.android.push;

public interface CommonCallback {
    void onSuccess(String response);

    void onFailed(String errorCode, String errorMessage);
}
