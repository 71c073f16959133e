// Stand-in for MVPArms' IView (com.jess.arms.mvp): the marker interface the app's views implement.
package com.jess.arms.mvp;

public interface IView {
}
