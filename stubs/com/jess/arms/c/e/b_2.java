// Stand-in for MVPArms' ImageLoader (com.jess.arms.c.e.b_2): only handed to presenters, which never call it.
package com.jess.arms.c.e;

public class b_2 {
}
