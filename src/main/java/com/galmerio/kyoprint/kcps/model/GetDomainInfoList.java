/*
 * Gson fills its three private strings from the JSON keys orgCode, orgID and apiUri; with getters
 * only, deserialization is what sets them.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class GetDomainInfoList {
    @SerializedName("orgCode")
    private String orgCode;
    @SerializedName("orgID")
    private String orgID;
    @SerializedName("apiUri")
    private String apiUri;

    public String getOrgCode() {
        return orgCode;
    }

    public String getOrgID() {
        return orgID;
    }

    public String getapiUri() {
        return apiUri;
    }

}
