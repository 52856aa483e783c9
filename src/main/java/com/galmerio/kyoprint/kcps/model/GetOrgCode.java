package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class GetOrgCode {
    @SerializedName("orgCode")
    private String orgCode;

    public String getOrgName() {
        return orgCode;
    }

    public void setOrgName(String orgCode) {
        this.orgCode = orgCode;
    }
}
