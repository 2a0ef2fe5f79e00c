// Stand-in for Google Analytics v3 GAServiceManager (not served by any registry): hits are kept in memory, so dispatching does nothing.
package com.google.analytics.tracking.android;

public class GAServiceManager extends ServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    private GAServiceManager() {
    }

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }

    @Override
    public void dispatchLocalHits() {
    }
}
