/*
 * Gson mapping for jcsID, an Integer rtItemCount and a list of RtItem under rtItems; the count is
 * a separate field that nothing here compares with the list's size.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Params {
    @SerializedName("jcsID")
    private String jcsID;
    @SerializedName("rtItemCount")
    private Integer rtItemCount;
    @SerializedName("rtItems")
    private List<RtItem> rtItems = null;

    public String getJcsID() { return jcsID; }

    public void setJcsID(String jcsID) { this.jcsID = jcsID;}

    public Integer getRtItemCount() { return rtItemCount; }

    public void setRtItemCount(Integer rtItemCount) { this.rtItemCount = rtItemCount; }

    public List<RtItem> getRtItems() { return rtItems; }

    public void setRtItems(List<RtItem> rtItems) { this.rtItems = rtItems; }
}
