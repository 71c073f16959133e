// Stand-in for SmartRefreshLayout's OnLoadMoreListener (obfuscated com.scwang.smartrefresh.layout.d.a).
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.j;

public interface a_2 {
    /** onLoadMore */
    void o(j refreshLayout);
}
