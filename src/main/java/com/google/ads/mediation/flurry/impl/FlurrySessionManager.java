/*
 * Process-wide singleton that tracks which contexts have an open FlurryAgent session. startSession
 * opens at most one session per context and keeps the first non-empty API key. On the first
 * starts, it also tries to register activity lifecycle callbacks on the Application. Once that
 * registration succeeds, the public endSession does nothing, and sessions end only through the
 * private forced path. All methods synchronize on the single instance.
 */
package com.google.ads.mediation.flurry.impl;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.flurry.android.FlurryAgent;

import java.util.WeakHashMap;

public final class FlurrySessionManager {
  private static FlurrySessionManager sInstance = null;

  /**
   * Weak keys let a context be garbage-collected without an explicit end; the value only marks
   * that a session is open.
   */
  private final WeakHashMap<Context, Boolean> sessionContexts = new WeakHashMap<>();
  private boolean lifecycleRegistered;
  /**
   * Holds the first non-empty key passed to startSession.
   */
  String apiKey;

  public static synchronized FlurrySessionManager getInstance() {
    if (sInstance == null) {
      sInstance = new FlurrySessionManager();
    }

    return sInstance;
  }

  private FlurrySessionManager()
  {
    FlurryAgent.addOrigin("Flurry_DFP_Android", "4.0.0.r1");
  }

  public synchronized void startSession(Context context, String key)
  {
    // A null context or a null or empty key is ignored.
    if ((context == null) || (key == null) || (key.length() == 0))
    {
      return;
    }
    // Retried on each start until it succeeds; below API 14 it returns false every time, so ending
    // stays manual.
    if (!this.lifecycleRegistered)
      this.lifecycleRegistered = registerLifecycleCallbacks(context);
    // Repeated starts for the same context do nothing, including the key check below.
    if (this.sessionContexts.get(context) == null)
    {
      this.sessionContexts.put(context, Boolean.valueOf(true));
      if ((this.apiKey != null) && (this.apiKey.length() > 0))
      {
        if (!this.apiKey.equals(key)) {
          throw new IllegalStateException("Only one API key per application is supported");
        }
      }
      else
      {
        this.apiKey = key;
      }
      FlurryAgent.onStartSession(context, key);
    }
  }

  public synchronized void endSession(Context context)
  {
    endSession(context, false);
  }

  /**
   * force lets the lifecycle path end a session even after callbacks are registered.
   */
  private synchronized void endSession(Context context, boolean force)
  {
    if (context == null)
    {
      return;
    }
    // With lifecycle callbacks registered, only forced calls end the session
    if ((this.lifecycleRegistered) && (!force))
    {
      return;
    }
    // Only contexts that started a session are ended, so a duplicate end is a no-op.
    if (this.sessionContexts.get(context) != null)
    {
      this.sessionContexts.remove(context);
      FlurryAgent.onEndSession(context);
    }
  }

  @TargetApi(14)
  private synchronized boolean registerLifecycleCallbacks(Context context)
  {
    // registerActivityLifecycleCallbacks exists only from API 14.
    if (Build.VERSION.SDK_INT < 14)
      return false;
    Application application;
    if (context == null) {
      return false;
    }
    // Assumes the application context is an Application.
    application = (Application) context.getApplicationContext();
    if (application == null) {
      return false;
    }
    application.registerActivityLifecycleCallbacks(new f(this));
    return true;
  }
}
