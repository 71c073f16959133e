/*
 * Model-layer contract for search; it declares no members beyond IModel.
 */
package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IModel;

public interface SearchModel extends IModel {
}
