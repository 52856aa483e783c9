/*
 * Gson reads the status key of a job reply into one string.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class SendJobResponse {

    @SerializedName("status")
    private String status;

    public String getStatus() {
        return status;
    }
}
