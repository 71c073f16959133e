/*
 * Takes the digits right before "集" when there are any, otherwise the first run of digits anywhere
 * in the title, otherwise "".
 */
package com.bratetia.cilixingqiu.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the episode number out of an episode link's title: "第05集" and "更新至05集" give "05", "05" stays
 * "05"; a title without a number (no episode) gives "".
 */
public class EpisodeTitleNormalizer {
    private static final Pattern EPISODE = Pattern.compile("(\\d+)\\s*集");
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Requires a non-null title. For "第3季第12集" the EPISODE search passes over "3", because "季"
     * follows it, and returns "12". "1080P" has no "集", so the NUMBER fallback gives "1080".
     * Leading zeros are kept because the digits are returned as text.
     */
    public static String normalize(String title) {
        Matcher m = EPISODE.matcher(title);
        if (m.find()) {
            return m.group(1);
        }
        m = NUMBER.matcher(title);
        return m.find() ? m.group() : "";
    }
}
