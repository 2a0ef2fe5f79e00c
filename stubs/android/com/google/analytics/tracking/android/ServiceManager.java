// Stand-in for Google Analytics v3 ServiceManager (not served by any registry).
package com.google.analytics.tracking.android;

public abstract class ServiceManager {
    public abstract void dispatchLocalHits();
}
