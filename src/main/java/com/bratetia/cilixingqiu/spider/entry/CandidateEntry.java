package com.bratetia.cilixingqiu.spider.entry;

import java.io.Serializable;
import java.util.List;

public class CandidateEntry implements Serializable {
    private boolean selected;
    private String label;
    private List<String> candidates;

    /**
     * Returns the stored list itself, so caller edits change this entry.
     */
    public List<String> getCandidates() {
        return candidates;
    }
}
