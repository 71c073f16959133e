package com.bratetia.cilixingqiu.entry.bean;

import java.io.Serializable;

/**
 * An element of CacheEntry's file list; it carries no fields of its own.
 */
public class FileBean implements Serializable {
}
