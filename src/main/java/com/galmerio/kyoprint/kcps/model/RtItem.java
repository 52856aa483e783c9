/*
 * Describes one entry of the rtItems list in Params: Gson maps a content name, URL, size, type and
 * page count from the matching rtContent* and rtPageCount keys. Every accessor reads or writes its
 * field directly, with no checks.
 */
package com.galmerio.kyoprint.kcps.model;

import com.google.gson.annotations.SerializedName;

public class RtItem {
    @SerializedName("rtContentName")
    private String rtContentName;
    @SerializedName("rtContentUrl")
    private String rtContentUrl;
    /**
     * Boxed Integer, so a key absent from the JSON leaves it null rather than 0, and unboxing that
     * null into an int throws NullPointerException; the same holds for rtPageCount.
     */
    @SerializedName("rtContentSize")
    private Integer rtContentSize;
    @SerializedName("rtContentType")
    private String rtContentType;
    @SerializedName("rtPageCount")
    private Integer rtPageCount;

    public String getRtContentName() {
        return rtContentName;
    }

    public void setRtContentName(String rtContentName) {
        this.rtContentName = rtContentName;
    }

    public String getRtContentUrl() {
        return rtContentUrl;
    }

    public void setRtContentUrl(String rtContentUrl) {
        this.rtContentUrl = rtContentUrl;
    }

    public Integer getRtContentSize() {
        return rtContentSize;
    }

    public void setRtContentSize(Integer rtContentSize) {
        this.rtContentSize = rtContentSize;
    }

    public String getRtContentType() {
        return rtContentType;
    }

    public void setRtContentType(String rtContentType) {
        this.rtContentType = rtContentType;
    }

    public Integer getRtPageCount() {
        return rtPageCount;
    }

    public void setRtPageCount(Integer rtPageCount) {
        this.rtPageCount = rtPageCount;
    }
}
