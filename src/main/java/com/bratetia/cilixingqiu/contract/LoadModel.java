/*
 * Model-layer contract for loading; it declares no members beyond IModel.
 */
package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IModel;

public interface LoadModel extends IModel  {
}
