// Stand-in for MVPArms' ImageLoader: only handed to presenters, which never call it.
package com.jess.arms.http.imageloader;

public class ImageLoader {
}
