/*
 * Base for queued API jobs: each subclass runs its request in runTask and reports through EventBus
 * by posting a ServerResponse of its type with a ResponseStatus set. onRun first reads the server
 * status cached on the application. When that status is not UP, onRun posts it plus a
 * SUCCESS-flagged empty response instead of calling runTask. The constructors build a Retrofit
 * RestAdapter with a Gson converter, and the error helpers map failures to ERROR or
 * CONNECTION_ERROR responses.
 */
package com.galtetro.app.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.interfaces.ServerResponse;
import com.galtetro.app.model.ResponseStatus;
import com.galtetro.app.model.ServerStatus;
import com.galtetro.app.model.ServerStatusResponse;
import com.galtetro.app.util.GaltetroUtils;
import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.squareup.okhttp.OkHttpClient;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.lang.reflect.Modifier;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;

/**
 * @class GaltetroJob
 * Abstract implementation of {@link com.path.android.jobqueue.Job} to be extended
 *      and be ready to queue our jobs.
 */
public abstract class GaltetroJob<T extends ServerResponse> extends Job {

    /**
     * Every job of this type is queued at priority 1.
     */
    public static final int PRIORITY = 1;

    protected RestAdapter mAdapter;

    protected Context mContext;

    public GaltetroJob(Context context) {
        super(new Params(PRIORITY));

        mContext = context;

        //Create OkHttp client to handle requests.
        OkHttpClient client = new OkHttpClient();

        //Create custom deserializer for network responses to create objects.
        Gson gson;
        // On Android 6 the Gson instance skips final, transient and static fields and writes
        // nulls; on other versions the default exclusions apply. Long values are read through
        // LongTypeAdapter.
        if (GaltetroUtils.isAndroid6()) {
            gson = new GsonBuilder().registerTypeAdapter(Long.class, new LongTypeAdapter())
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .serializeNulls()
                    .create();
        } else {
            gson = new GsonBuilder().registerTypeAdapter(Long.class, new LongTypeAdapter()).create();
        }

        //Configure the adapter to handle network requests without logging.
        mAdapter = new RestAdapter.Builder()
                .setConverter(new GsonConverter(gson))
                .setEndpoint("http://api.galtetro.com/1-1")
                .setClient(new OkClient(client))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    /**
     * Takes a caller-prepared GsonBuilder so subclasses can add their own adapters. This
     * constructor registers no LongTypeAdapter itself, so the builder must carry any adapters it
     * needs.
     */
    public GaltetroJob(Context context, GsonBuilder gsonBuilder) {
        super(new Params(PRIORITY));
        mContext = context;

        //Create custom deserializer for network responses to create objects.
        Gson gson;
        if (GaltetroUtils.isAndroid6()) {
            gson = gsonBuilder.serializeNulls()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();
        } else {
            gson = gsonBuilder.create();
        }

        //Configure the adapter to handle network requests without logging.
        mAdapter = new RestAdapter.Builder()
                .setEndpoint("http://api.galtetro.com/1-1")
                .setConverter(new GsonConverter(gson))
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
    }

    @Override
    public void onAdded() {

    }

    @Override
    public void onRun() throws Throwable {
        // The cast requires the application context to be a GaltetroApplication, and
        // getServerStatus must return a non-null value, such as one stored by ServerStatusJob,
        // before any job runs.
        ServerStatusResponse serverStatus = ((GaltetroApplication) mContext.getApplicationContext()).getServerStatus();
        if (serverStatus.getStatus() != ServerStatus.UP) {
            //Update status

            EventBus.getDefault().post(serverStatus);
            // Listeners get a SUCCESS response with no data, while the ServerStatusResponse posted
            // just before tells them the server state.
            notifyListeners(ResponseStatus.SUCCESS, null, getResponseType());
        } else {
            runTask();
        }
    }

    public abstract void runTask();

    public abstract Class getResponseType();

    /**
     * Posts the response with the given status, creating an empty one of the given type if needed.
     */
    public void notifyListeners(ResponseStatus status, T data, Class<T> type) {

        // A missing payload is replaced by a fresh instance of type, which needs an accessible
        // no-argument constructor. If that fails, the exception is printed and nothing is posted.
        if (data == null) {
            try {
                data = type.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        if (data != null) {
            data.setStatus(status);
            EventBus.getDefault().post(data);
        }

    }

    protected void notifyError(Class<T> type) {

        // Posts the bare ERROR status as its own event before the typed ERROR response, so two
        // events reach subscribers.
        EventBus.getDefault().post(ResponseStatus.ERROR);
        notifyListeners(ResponseStatus.ERROR, null, type);
    }

    protected void handleError(RetrofitError error, Class<T> type) {

        // Only network-level failures, such as timeouts or lost connections, count as
        // CONNECTION_ERROR; HTTP and conversion errors become ERROR.
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            notifyListeners(ResponseStatus.CONNECTION_ERROR, null, type);
        } else {
            notifyListeners(ResponseStatus.ERROR, null, type);
        }
    }

    protected void handleError(Class<T> type) {
        notifyListeners(ResponseStatus.CONNECTION_ERROR, null, type);
    }

    /**
     * Reads JSON longs leniently: a null becomes 0, and text that does not parse as a long, such
     * as "4.5" or "12a", also becomes 0. Both "42" and the number 42 become 42L.
     */
    public class LongTypeAdapter extends TypeAdapter<Long> {

        @Override
        public Long read(JsonReader reader) throws IOException {

            Long value;

            if (reader.peek() == JsonToken.NULL) {
                reader.nextNull();
                value = 0L;
            } else {
                String stringValue = reader.nextString();
                try {
                    value = Long.valueOf(stringValue);
                } catch (NumberFormatException e) {
                    value = 0L;
                }
            }

            return value;
        }

        @Override
        public void write(JsonWriter writer, Long value) throws IOException {
            // Writes null as JSON null rather than 0, so a 0 read from a JSON null is not written
            // back as null.
            if (value == null) {
                writer.nullValue();
            } else {
                writer.value(value);
            }
        }
    }
}
