// Stand-in for MVPArms' IRepositoryManager (com.jess.arms.d.i): only handed to models, which never call it.
package com.jess.arms.d;

public class i {
}
