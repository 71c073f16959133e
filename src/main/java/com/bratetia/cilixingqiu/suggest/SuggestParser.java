/*
 * Turns a response from the Baidu suggestion service into a list of suggestion strings. buildUrl
 * forms the request URL, and parseSuggestions strips the JSONP wrapper from the fetched page's
 * body text and parses the remaining JSON with Gson.
 */
package com.bratetia.cilixingqiu.suggest;

import com.google.gson.Gson;
import com.bratetia.cilixingqiu.spider.entry.CandidateEntry;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;

/**
 * 搜索建议解析器
 */
public class SuggestParser {
    public List<String> parseSuggestions(Document document) {
        String resp = document.body().text();
        // 去掉 JSONP 包装，只保留 JSON 内容
        resp = resp.replace("window.baidu.sug(", "").replace(");", "");
        Gson gson = new Gson();
        CandidateEntry candidateEntry = gson.fromJson(resp, CandidateEntry.class);
        // Gson returns null for empty input, so in that case an empty list is returned instead.
        if (candidateEntry != null) {
            return candidateEntry.getCandidates();
        } else {
            return new ArrayList<>();
        }
    }

    public String buildUrl(String search) {
        String url = "http://suggestion.baidu.com/su?wd=";
        // The search text is appended to the wd query parameter as given.
        url += search;
        return url;
    }
}
