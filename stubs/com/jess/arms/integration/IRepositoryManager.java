// Stand-in for MVPArms' IRepositoryManager: only handed to models, which never call it.
package com.jess.arms.integration;

public interface IRepositoryManager {
}
