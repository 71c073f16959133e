/*
 * Classifies a file name by its final suffix alone, ignoring case; the file itself is never opened
 * or read.
 */
package com.bratetia.cilixingqiu.cache;

import java.util.Locale;

/**
 * Kinds of files by their extension.
 */
public class CategoryUtils {
    public static boolean isImageFile(String name) {
        return hasExtension(name, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isApkFile(String name) {
        return hasExtension(name, "apk");
    }

    private static boolean hasExtension(String name, String... extensions) {
        // Locale.ROOT keeps lowercasing independent of the device language, so "PHOTO.JPG" matches
        // "jpg" everywhere; a null name throws here.
        String lower = name.toLowerCase(Locale.ROOT);
        for (String extension : extensions) {
            // The dot is required: "a.webp" matches, "mywebp" does not.
            if (lower.endsWith("." + extension)) return true;
        }
        return false;
    }
}
