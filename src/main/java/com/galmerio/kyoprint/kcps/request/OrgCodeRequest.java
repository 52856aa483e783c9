/*
 * Wraps one organisation name, set by the constructor or setOrg_name; the field carries no Gson
 * annotation.
 */
package com.galmerio.kyoprint.kcps.request;

public class OrgCodeRequest {

    String orgName;
    public OrgCodeRequest(String orgName) {

        this.orgName = orgName;
    }

    public void setOrg_name(String org_name) {
        this.orgName = org_name;
    }

    public String getOrg_name() {
        return orgName;
    }

}
