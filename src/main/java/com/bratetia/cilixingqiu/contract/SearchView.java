/*
 * View contract for search; it declares no members beyond IView.
 */
package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IView;

public interface SearchView extends IView {
}
