/*
 * Receives KcpsSendController.sendJobFile and doReLogin results; every int argument is a string
 * resource id.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import com.galmerio.kyoprint.kcps.model.GetUserInfoList;

public interface OnSendJobResponse {

    void onReLoginResponseSuccess(GetUserInfoList userInfoResponse, int message);

    void onSendJobResponseSuccess(int message);

    void onSendJobResponseFailed(int message);

}
