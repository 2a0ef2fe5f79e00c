// Stand-in for Google Analytics v3 ExceptionReporter (not served by any registry): records an exception hit, then chains to the wrapped handler.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

/**
 * Records a fatal exception hit, then chains to the wrapped handler; with no parser set,
 * getExceptionParser gives null and the description holds only the class name and thread, unlike
 * the real reporter, which defaults to a StandardExceptionParser.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final ServiceManager serviceManager;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, ServiceManager serviceManager,
            Thread.UncaughtExceptionHandler originalHandler, Context context) {
        if (tracker == null) throw new NullPointerException("tracker cannot be null");
        if (serviceManager == null) throw new NullPointerException("serviceManager cannot be null");
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.originalHandler = originalHandler;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    public ExceptionParser getExceptionParser() {
        return parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t) {
        String threadName = thread == null ? null : thread.getName();
        String description = parser != null ? parser.getDescription(threadName, t)
                : (t == null ? "null" : t.getClass().getSimpleName() + " (@" + threadName + ")");
        Map<String, String> hit = new MapBuilder().set("&t", "exception").set("&exd", description)
                .set("&exf", "1").build();
        tracker.send(hit);
        serviceManager.dispatchLocalHits();
        if (originalHandler != null) originalHandler.uncaughtException(thread, t);
    }
}
