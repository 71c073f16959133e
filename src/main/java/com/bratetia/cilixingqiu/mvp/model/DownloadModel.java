package com.bratetia.cilixingqiu.mvp.model;

import com.bratetia.cilixingqiu.contract.DownloadModel2;

/**
 * The model behind DownloadPresenter, which never calls it.
 */
public class DownloadModel implements DownloadModel2 {
}
