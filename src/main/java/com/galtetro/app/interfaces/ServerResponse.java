/*
 * Holder of a ResponseStatus that can be set and read back.
 */
package com.galtetro.app.interfaces;

import com.galtetro.app.model.ResponseStatus;

public interface ServerResponse {
    void setStatus(ResponseStatus responseStatus);
    ResponseStatus getStatus();
}
