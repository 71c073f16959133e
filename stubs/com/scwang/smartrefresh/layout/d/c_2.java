// Stand-in for SmartRefreshLayout's OnRefreshListener (obfuscated com.scwang.smartrefresh.layout.d.c).
package com.scwang.smartrefresh.layout.d;

import com.scwang.smartrefresh.layout.a.j;

public interface c_2 {
    /** onRefresh */
    void t(j refreshLayout);
}
