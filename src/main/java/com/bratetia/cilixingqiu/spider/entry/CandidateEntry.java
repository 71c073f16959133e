/*
 * Gson fills this from JSON keys p, q and s into a flag, a label and a list of candidate strings.
 */
package com.bratetia.cilixingqiu.spider.entry;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CandidateEntry implements Serializable {
    @SerializedName("p")
    private boolean selected;
    @SerializedName("q")
    private String label;
    @SerializedName("s")
    private List<String> candidates;

    public List<String> getCandidates() {
        return candidates;
    }
}
