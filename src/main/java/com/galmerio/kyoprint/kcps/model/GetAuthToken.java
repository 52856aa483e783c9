/*
 * Holds the token_type value that Gson reads from a token response.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class GetAuthToken {
    @SerializedName("token_type")
    private String tokenType;

    public String getTokenType() {
        return tokenType;
    }
}
