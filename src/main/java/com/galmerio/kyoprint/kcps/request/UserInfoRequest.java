/*
 * Login payload that Gson writes with the keys userName, password, orgcode and rememberMe; the org
 * code key is all lower case while its accessors are named setOrgCode and getOrgCode.
 */
package com.galmerio.kyoprint.kcps.request;

import com.google.gson.annotations.SerializedName;

public class UserInfoRequest {
    @SerializedName("userName")
    private String userName;
    @SerializedName("password")
    private String password;
    @SerializedName("orgcode")
    private String orgcode;
    @SerializedName("rememberMe")
    private boolean rememberMe;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setOrgCode(String orgcode) { this.orgcode = orgcode; }

    /**
     * Takes a boxed Boolean but stores a primitive boolean, so passing null throws
     * NullPointerException on unboxing; the field defaults to false.
     */
    public void setRememberMe(Boolean rememberMe) {this.rememberMe = rememberMe;}

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getOrgCode() { return orgcode; }

    public Boolean getRememberMe() { return rememberMe;}

}
