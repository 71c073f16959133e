/*
 * Carries List<SiteEntry> as a runtime type so Gson can deserialize it in fetchSites.
 */
package com.bratetia.cilixingqiu.sitecache;

import com.google.gson.reflect.TypeToken;
import com.bratetia.cilixingqiu.entry.SiteEntry;

import java.util.List;

class SiteListTypeToken extends TypeToken<List<SiteEntry>> {

}
