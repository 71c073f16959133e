// Stand-in for MVPArms' AppManager: only handed to presenters, which never call it.
package com.jess.arms.integration;

public class AppManager {
}
