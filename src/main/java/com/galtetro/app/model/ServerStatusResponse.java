package com.galtetro.app.model;

/**
 * Body of the server status file: {"status":"UP","message":""}. The message is shown when the
 * status is not UP.
 */
public class ServerStatusResponse {

    private ServerStatus status;
    private String message;

    public ServerStatusResponse(ServerStatus status, String message) {
        this.status = status;
        this.message = message;
    }

    public ServerStatus getStatus() {
        return status;
    }

    public void setStatus(ServerStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
