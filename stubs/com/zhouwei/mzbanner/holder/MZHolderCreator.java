// Stand-in for MZBanner's MZHolderCreator: gives the holder for a page.
package com.zhouwei.mzbanner.holder;

public interface MZHolderCreator {
    MZViewHolder createViewHolder();
}
