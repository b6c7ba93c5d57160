// Stand-in for Play Services cast's ApplicationMetadata (not served): the receiver application's id and
// name, as handed to VideoCastConsumerImpl.onApplicationConnected.
package com.google.android.gms.cast;

public final class ApplicationMetadata {
    private final String mApplicationId;
    private final String mName;

    public ApplicationMetadata(String applicationId, String name) {
        mApplicationId = applicationId;
        mName = name;
    }

    public String getApplicationId() {
        return mApplicationId;
    }

    public String getName() {
        return mName;
    }
}
