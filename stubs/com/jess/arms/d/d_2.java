// Stand-in for MVPArms' AppManager (com.jess.arms.d.d_2): only handed to presenters, which never call it.
package com.jess.arms.d;

public class d_2 {
}
