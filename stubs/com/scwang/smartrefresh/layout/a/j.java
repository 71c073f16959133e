// Stand-in for SmartRefreshLayout's RefreshLayout interface (obfuscated com.scwang.smartrefresh.layout.a.j).
package com.scwang.smartrefresh.layout.a;

import com.scwang.smartrefresh.layout.d.a_2;
import com.scwang.smartrefresh.layout.d.c_2;

public interface j {
    /** finishRefresh */
    j a();

    /** finishLoadMore */
    j d();

    /** setEnableRefresh */
    j c(boolean enabled);

    /** setEnableLoadMore */
    j h(boolean enabled);

    /** setOnRefreshListener */
    j e(c_2 listener);

    /** setOnLoadMoreListener */
    j j(a_2 listener);
}
