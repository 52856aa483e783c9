/*
 * Receives KcpsLoginController results; each request ends in at most one callback.
 */
package com.galmerio.kyoprint.kcps.kcps_impl;

import com.galmerio.kyoprint.kcps.model.GetAuthToken;
import com.galmerio.kyoprint.kcps.model.GetDomainInfoList;
import com.galmerio.kyoprint.kcps.model.GetUserInfoList;

public interface OnKcpsLoginApiListener {

    void onSuccessDomainInfoResponse(GetDomainInfoList domainInfoList);

    /**
     * Generic failure for every request except doLogin; it carries no reason.
     */
    void onFailureKcpsLoginResponse();

    void onSuccessUserInfoRequestResponse(GetUserInfoList userInfoList);

    /**
     * Used only by doLogin; message is a string resource id.
     */
    void onFailureUserInfoRequestResponse(int message);

    void onSuccessAuthTokenResponse(GetAuthToken authToken);

    void onSuccessOrgCodeResponse(String orgCode);

    void onSuccessOrgNameResponse(String orgName);

    void onSuccessBaseUrlResponse(String baseUrl);

}
