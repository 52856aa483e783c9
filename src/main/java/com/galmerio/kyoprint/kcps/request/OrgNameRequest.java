/*
 * Carries one orgName string given at construction and replaceable through setOrg_name.
 */
package com.galmerio.kyoprint.kcps.request;

public class OrgNameRequest {

    String orgName;
    public OrgNameRequest(String orgName) {

        this.orgName = orgName;
    }

    public void setOrg_name(String org_name) {
        this.orgName = org_name;
    }

    public String getOrg_name() {
        return orgName;
    }

}
