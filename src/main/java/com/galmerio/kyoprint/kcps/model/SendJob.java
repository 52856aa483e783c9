/*
 * Gson shape of a job message: an Integer size next to a Params object carrying jcsID and the
 * rtItems list, each with a getter and setter.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

// class yung pagsesend na job
public class SendJob {
    @SerializedName("size")
    private Integer size;
    @SerializedName("params")
    private Params params;

    public Params getParams() {
        return params;
    }

    public void setParams(Params params) {
        this.params = params;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }

}
