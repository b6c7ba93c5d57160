package com.galtetro.app;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.media.MediaRouter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.downloader.DownloadService;
import com.galtetro.app.login.LoginManagerImpl;
import com.galtetro.app.player.PlayerManager;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.ui.dialog.ContentDialogFragment;
import com.galtetro.app.ui.explore.ExplorePagerFragment;
import com.galtetro.app.ui.login.LoginFormActivity;
import com.galtetro.app.util.DbMigrationHelper;
import com.galtetro.backend.BackendServer;
import com.facebook.Session;
import com.google.ads.mediation.flurry.impl.FlurrySessionManager;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.executor.JobConsumerExecutor;
import com.squareup.picasso.Picasso;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;
import io.fabric.sdk.android.Fabric;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the replacement backend of stubs/server, reached through
 * the JVM proxy settings as the app's URLs stay unchanged. Does the host's part: starting the
 * activities the app asks for and running the main looper while the app's jobs work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;

    @Before
    public void startServer() throws Exception {
        clearAppStatics();
        server = BackendServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() throws Exception {
        GaltetroJobManager jobs = (GaltetroJobManager) clearStatic(GaltetroJobManager.class, "sInstance");
        if (jobs != null) {
            // A job still running would go on in the next test's storage: let it end first.
            jobs.stop();
            waitFor("the running jobs to end", runningJobs(jobs)::isEmpty);
        }
        // So do the screens' loaders, whose results would otherwise reach the next test's main looper.
        Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
        pool.setAccessible(true);
        ThreadPoolExecutor loaders = (ThreadPoolExecutor) pool.get(null);
        waitFor("the running loaders to end", () -> loaders.getActiveCount() == 0 && loaders.getQueue().isEmpty());
        destroyFinished();
        clearAppStatics();
        server.stop();
    }

    /**
     * The app's process-wide state outlives a test under Robolectric: each test's application starts
     * without it, as a new process would.
     */
    private static void clearAppStatics() throws Exception {
        ScheduledThreadPoolExecutor timer = (ScheduledThreadPoolExecutor) clearStatic(AudioManager.class, "mExecutor");
        if (timer != null) timer.shutdownNow();
        clearStatic(GaltetroJobManager.class, "sInstance");
        clearStatic(LoginManagerImpl.class, "sInstance");
        clearStatic(PlayList.class, "sInstance");
        clearStatic(PlayerManager.class, "sInstance");
        clearStatic(AudioCastManager.class, "sInstance");
        clearStatic(GaltetroApplication.class, "sCastMgr");
        clearStatic(MediaRouter.class, "sInstance");
        clearStatic(PlayerService.class, "mPlayer");
        clearStatic(PlayerService.class, "mSleepValue");
        clearStatic(DownloadService.class, "isProcessingAction");
        clearStatic(DbMigrationHelper.class, "sInstance");
        clearStatic(FlurrySessionManager.class, "sInstance");
        clearStatic(Fabric.class, "sInstance");
        clearStatic(ContentDialogFragment.class, "mNumCommentsText");
        clearStatic(ExplorePagerFragment.class, "mTabs");
        // The libraries' own singletons hold the previous application and the receivers and session it had.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(Session.class, "activeSession");
        clearStatic(Session.class, "staticContext");
        clearStatic(Picasso.class, "singleton");
        // A main-thread delivery pending at a test's end would leave the default bus's poster stuck.
        clearStatic(EventBus.class, "defaultInstance");
    }

    /** Sets the field to the value it has before its class first runs: null, false or 0. */
    private static Object clearStatic(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        Object old = f.get(null);
        f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
        return old;
    }

    /**
     * Destroys the activities that finished, as Android does once they have left the screen, so that
     * their receivers and subscriptions end with them.
     */
    public static void destroyFinished() {
        ActivityLifecycleMonitor monitor = ActivityLifecycleMonitorRegistry.getInstance();
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (Stage stage : EnumSet.of(Stage.CREATED, Stage.STARTED, Stage.RESUMED, Stage.PAUSED, Stage.STOPPED)) {
            for (Activity activity : monitor.getActivitiesInStage(stage)) {
                if (!activity.isFinishing()) continue;
                if (stage == Stage.RESUMED) host.callActivityOnPause(activity);
                if (stage != Stage.CREATED && stage != Stage.STOPPED) {
                    ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performStop",
                            ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "finish"));
                }
                host.callActivityOnDestroy(activity);
            }
        }
    }

    /**
     * Runs the main looper until the condition holds, as the app's jobs answer from other threads. The
     * device's clock moves on with the wait, so that the screens lay out what arrived meanwhile.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            destroyFinished();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's queued jobs have run, as a person does who waits for the screen to settle. */
    public static void jobsDone() throws Exception {
        GaltetroJobManager jobs = GaltetroJobManager.getInstance(RuntimeEnvironment.getApplication());
        Map<?, ?> running = runningJobs(jobs);
        waitFor("the app's jobs", () -> jobs.count() == 0 && running.isEmpty());
    }

    private static Map<?, ?> runningJobs(JobManager jobs) throws Exception {
        Field executor = JobManager.class.getDeclaredField("jobConsumerExecutor");
        executor.setAccessible(true);
        Field running = JobConsumerExecutor.class.getDeclaredField("runningJobHolders");
        running.setAccessible(true);
        return (Map<?, ?>) running.get(executor.get(jobs));
    }

    /** Starts the activity that the app last asked the host for, or returns null when it asked for none. */
    @SuppressWarnings("unchecked")
    public static Activity startNext() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        destroyFinished();
        if (next == null || next.getComponent() == null) return null;
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The texts a person sees on the screen. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** Logs in through the e-mail form, as a person does, and returns the screen the app goes on to. */
    public static Activity logIn(String email, String password) throws Exception {
        LoginFormActivity form = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.emailEdit)).setText(email);
        ((EditText) form.findViewById(R.id.passwordEdit)).setText(password);
        form.findViewById(R.id.enterButton).performClick();
        waitFor("the session", () -> new UserPreferences(RuntimeEnvironment.getApplication()).getSession() > 0);
        return startNext();
    }
}
