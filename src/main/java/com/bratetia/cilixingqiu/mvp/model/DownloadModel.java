package com.bratetia.cilixingqiu.mvp.model;

import com.bratetia.cilixingqiu.contract.IDownloadModel;

/**
 * The model behind DownloadPresenter, which never calls it.
 */
public class DownloadModel implements IDownloadModel {
}
