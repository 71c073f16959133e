/*
 * Model-layer contract for downloads; it declares no members beyond IModel.
 */
package com.bratetia.cilixingqiu.contract;

import com.jess.arms.mvp.IModel;

public interface IDownloadModel extends IModel {
}
