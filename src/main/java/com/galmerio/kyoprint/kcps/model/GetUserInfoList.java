/*
 * Gson fills its single token field from the JSON key token; read-only.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class GetUserInfoList {
    @SerializedName("token")
    private String token;

    public String getToken() {
        return token;
    }


}
