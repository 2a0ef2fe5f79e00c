// Stand-in for Facebook SDK 3.x Response (the app builds without the SDK): the answer to a stand-in Graph request.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {
    private final Request request;
    private final GraphObject graphObject;
    private final String errorMessage;

    /**
     * Errors show only in toString, while the SDK also offers getError.
     */
    Response(Request request, GraphObject graphObject, String errorMessage) {
        this.request = request;
        this.graphObject = graphObject;
        this.errorMessage = errorMessage;
    }

    public Request getRequest() {
        return request;
    }

    /** The returned object, or null when the request failed. */
    public GraphObject getGraphObject() {
        return graphObject;
    }

    @Override
    public String toString() {
        return "{Response: " + (errorMessage != null ? "error: " + errorMessage : graphObject) + "}";
    }
}
