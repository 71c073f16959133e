/*
 * Holds a tab's title and two icon ints, fixed at construction, and hands them unchanged to the
 * tab layout through the CustomTabEntity getters.
 */
package com.bratetia.cilixingqiu.spider.entry;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One bottom or top tab: its title and its icons when not chosen and when chosen.
 */
public class TabEntry implements CustomTabEntity {
    private final String title;
    private final int unselectedIcon;
    private final int selectedIcon;

    /**
     * The unselected icon comes before the selected one in the arguments, the reverse of the order
     * the getters are declared in.
     */
    public TabEntry(String title, int unselectedIcon, int selectedIcon) {
        this.title = title;
        this.unselectedIcon = unselectedIcon;
        this.selectedIcon = selectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unselectedIcon;
    }
}
