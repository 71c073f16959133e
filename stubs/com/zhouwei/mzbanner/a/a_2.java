// Stand-in for MZBanner's MZHolderCreator (obfuscated com.zhouwei.mzbanner.a.a): gives the holder for a page.
package com.zhouwei.mzbanner.a;

import com.zhouwei.mzbanner.holder.MZViewHolder;

public interface a_2 {
    /** createViewHolder */
    MZViewHolder a();
}
