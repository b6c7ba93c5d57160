package com.galtetro.app.model;

/**
 * Outcome of a job, handed to the listeners with its Response. It is local to the client and never
 * parsed from the server.
 */
public enum ResponseStatus {
    SUCCESS, ERROR, CONNECTION_ERROR, INPROGRESS
}
