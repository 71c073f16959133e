// Stand-in for MVPArms' IModel (com.jess.arms.mvp): the marker interface of the app's models.
package com.jess.arms.mvp;

public interface IModel {
}
