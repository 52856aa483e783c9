/*
 * Receives KcpsSendController.uploadFile results; message is a string resource id.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

public interface OnFileUrlResponse {

    void onFileResponseSuccess(String fileUrl);

    void onFileResponseFailed(int message);

    void onTokenFailed();
}
