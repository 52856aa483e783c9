/*
 * A Gson-mapped holder for one orgCode string, read and written through its accessor pair.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class GetOrgCode {
    @SerializedName("orgCode")
    private String orgCode;

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }
}
