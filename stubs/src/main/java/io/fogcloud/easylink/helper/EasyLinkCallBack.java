/*
 * Replacement for EasyLink's callback (io.fogcloud.easylink is served by no registry here).
 */
package io.fogcloud.easylink.helper;

public interface EasyLinkCallBack {
    void onSuccess(int code, String message);

    void onFailure(int code, String message);
}
