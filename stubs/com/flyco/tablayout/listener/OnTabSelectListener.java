// Stand-in for FlycoTabLayout's OnTabSelectListener (obfuscated com.flyco.tablayout.a.b).
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
