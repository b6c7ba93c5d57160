/*
 * Owns one static player and turns start intents into player commands. Static helpers build
 * intents carrying an action name, an optional player type and an optional parameter, then start
 * the service. onStartCommand creates or replaces the player to match the type, handles the sleep
 * timer itself, and hands every other command with its extra to a reused WorkerThread, retrying
 * through a one-thread pool when that is rejected. The static player and sleep value let static
 * getters report progress, state, duration, speed and track without binding, which onBind does not
 * offer. When a cast manager exists, its consumer is kept pointed at the current player.
 */
package com.galtetro.app.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.galtetro.app.GaltetroApplication;
import com.galtetro.app.chomecast.AudioCastManager;
import com.galtetro.app.chomecast.GaltetroCastConsumer;
import com.galtetro.app.model.Radio;
import com.galtetro.app.model.Track;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.AudioPlayer;
import com.galtetro.app.player.IPlayer;
import com.galtetro.app.player.GaltetroExoPlayer;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.RadioPlayer;
import com.galtetro.app.player.RadioStatus;
import com.galtetro.app.util.Log;
import com.galtetro.app.util.WorkerThread;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PlayerService extends Service
{
    public static final String EXTRA_TYPE = "extra_type";
    public static final String EXTRA_PARAMS = "extra_params";

    private static final int KEEP_ALIVE_TIME = 5;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * Capacity one with a one-thread pool: one retried command can run and one wait; further
     * submissions throw RejectedExecutionException, which the retry runnable only prints.
     */
    private ArrayBlockingQueue<Runnable> mQueue = new ArrayBlockingQueue<Runnable>(1);
    private final ThreadPoolExecutor mDecodeThreadPool;

    /**
     * Static so the static getters can read it; onDestroy and the sleep runnable set it to null,
     * after which getters report defaults.
     */
    private static IPlayer mPlayer;
    private Handler mHandler = new Handler();
    private Handler mSleepHandler = new Handler();
    /**
     * Milliseconds of the last sleep request, 0 when no timer is armed; cleared on creation and
     * when the timer fires.
     */
    private static int mSleepValue;

    /**
     * Latest retry runnable, kept so a later successful command can cancel a pending retry.
     */
    private Runnable mRunnable;

    private WorkerThread workerThread = null;

    private AudioCastManager mCastManager;
    private GaltetroCastConsumer mCastConsumer;
    private AudioManager mAudioManager;


    public PlayerService()
    {
        // Core and maximum size are both 1; the keep-alive applies only to threads beyond the
        // core, so the single thread is not timed out.
        mDecodeThreadPool = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mQueue);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        mSleepValue = 0;
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mCastManager = GaltetroApplication.getCastManager(getApplicationContext());
        if (mCastManager != null)
        {
            // Registered once per service creation and removed again in onDestroy.
            mCastConsumer = new GaltetroCastConsumer(getApplicationContext(), null);
            mCastManager.addVideoCastConsumer(mCastConsumer);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A restarted sticky service can receive a null intent; then nothing runs but START_STICKY
        // is still returned.
        if (intent != null)
        {
            String action = intent.getAction();
            String track = intent.getStringExtra(EXTRA_TYPE);
            IPlayer.Type type = IPlayer.Type.UNKNOWN;
            if (track != null)
            {
                // valueOf throws IllegalArgumentException for a name that is not an IPlayer.Type
                // constant; a missing extra leaves UNKNOWN.
                type = IPlayer.Type.valueOf(track);
            }

            final Action act = Action.fromName(action);
            // A radio request replaces a non-radio player, stopping and releasing it first only if
            // it was initialized, and also replaces any player left UNINITIALIZED; consecutive
            // radio commands otherwise reuse the same RadioPlayer.
            if (type == IPlayer.Type.RADIO)
            {
                if (mPlayer != null && mPlayer.getType() != IPlayer.Type.RADIO)
                {
                    if (mPlayer.getState() != PlayerState.UNINITIALIZED)
                    {
                        mPlayer.stop();
                        mPlayer.release();
                    }
                    mPlayer = new RadioPlayer(this, this);
                }
                if (mPlayer == null || mPlayer.getState() == PlayerState.UNINITIALIZED)
                {
                    mPlayer = new RadioPlayer(this, this);
                }
            }
            else if (type == IPlayer.Type.AUDIO)
            {
                if (mPlayer != null && mPlayer.getType() != IPlayer.Type.AUDIO)
                {
                    if (mPlayer.getState() != PlayerState.UNINITIALIZED)
                    {
                        mPlayer.stop();
                        mPlayer.release();
                    }
                    mPlayer = getPlayer();
                }
                if (mPlayer == null || mPlayer.getState() == PlayerState.UNINITIALIZED)
                {
                    mPlayer = getPlayer();
                }
            }
            else
            {
                // Intents without a type, as from executeAction, keep the current player of either
                // kind and create an audio player only when none is usable.
                if (mPlayer == null || mPlayer.getState() == PlayerState.UNINITIALIZED)
                {
                    mPlayer = getPlayer();
                }
            }
            // Captured so this command targets this player even if the sleep runnable later clears
            // the static field.
            final IPlayer player = mPlayer;

            if (act == Action.SLEEP)
            {
                // Zero cancels the timer; any other value restarts it from now, so a second
                // request replaces the first, e.g. 600000 stops playback ten minutes later.
                Integer milliseconds = intent.getIntExtra(EXTRA_PARAMS, 0);
                if (milliseconds == 0)
                {
                    mSleepHandler.removeCallbacks(mSleepRunnable);
                }
                else
                {
                    mSleepHandler.removeCallbacks(mSleepRunnable);
                    mSleepHandler.postDelayed(mSleepRunnable, milliseconds);
                }
                mSleepValue = milliseconds;
            }
            else
            {
                Log.d("COMMAND: " + act);

                Object extra;
                // Radio commands carry either a Radio or an int position; the parcelable lookup is
                // tried first and the serializable one covers a Serializable Radio or the boxed
                // Integer position. Absent extras give null.
                if (type == IPlayer.Type.RADIO)
                {
                    extra = intent.getParcelableExtra(EXTRA_PARAMS);
                    if (extra == null)
                    {
                        extra = intent.getSerializableExtra(EXTRA_PARAMS);
                    }
                }
                else
                {
                    extra = intent.getSerializableExtra(EXTRA_PARAMS);
                }
                try
                {
                    // One WorkerThread is created lazily and reused, its player, command and value
                    // overwritten per intent; calling run directly executes the command on the
                    // thread delivering onStartCommand, which is the main thread.
                    if (workerThread == null)
                    {
                        workerThread = new WorkerThread(player, act, extra, this);
                        workerThread.run();
                    }
                    else
                    {
                        workerThread.setmPlayer(player);
                        workerThread.setmCommand(act);
                        workerThread.setmValue(extra);
                        workerThread.run();
                    }

                    // A command that completed cancels any retry still pending from an earlier
                    // rejection.
                    if (mRunnable != null)
                    {
                        mHandler.removeCallbacks(mRunnable);
                    }
                }
                catch (RejectedExecutionException e)
                {
                    retryThread(workerThread);
                }
            }

            // Updated after every command, including sleep requests.
            if (mCastConsumer != null)
            {
                mCastConsumer.setPlayer(mPlayer);
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Releasing and clearing the static player makes the static getters report UNINITIALIZED
        // and 0 after the service stops.
        if (mPlayer != null)
        {
            mPlayer.release();
            mPlayer = null;
        }
        mSleepHandler.removeCallbacks(mSleepRunnable);
        if (mCastManager != null && mCastConsumer != null)
        {
            mCastManager.removeVideoCastConsumer(mCastConsumer);
            mCastConsumer = null;
        }
    }

    /**
     * No type extra is sent, so onStartCommand keeps whichever player is current.
     */
    public static void executeAction(Context context, Action action)
    {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action.name());
        context.startService(intent);
    }

    public static void executeAudioAction(Context context, Action action)
    {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action.name());
        intent.putExtra(EXTRA_TYPE, IPlayer.Type.AUDIO.name());
        context.startService(intent);
    }

    /**
     * The Radio object travels as EXTRA_PARAMS and is read back by the
     * parcelable-then-serializable lookup.
     */
    public static void executeRadioAction(Context context, Action action, Radio radio)
    {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action.name());
        intent.putExtra(EXTRA_TYPE, IPlayer.Type.RADIO.name());
        intent.putExtra(EXTRA_PARAMS, radio);
        context.startService(intent);
    }

    public static void executeAudioAction(Context context, Action action, int position)
    {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action.name());
        intent.putExtra(EXTRA_TYPE, IPlayer.Type.AUDIO.name());
        intent.putExtra(EXTRA_PARAMS, position);
        context.startService(intent);
    }

    /**
     * The int position comes back as a boxed Integer through the serializable lookup in
     * onStartCommand.
     */
    public static void executeRadioAction(Context context, Action action, int position)
    {
        Intent intent = new Intent(context, PlayerService.class);
        intent.setAction(action.name());
        intent.putExtra(EXTRA_TYPE, IPlayer.Type.RADIO.name());
        intent.putExtra(EXTRA_PARAMS, position);
        context.startService(intent);
    }

    /**
     * Returns the position only when the player is on the requested audio id, otherwise 0, so
     * callers asking about another audio see no progress.
     */
    public static int getPlaybackProgress(long audioId)
    {
        int milliseconds = 0;

        if (mPlayer != null && mPlayer.getCurrentAudioId() == audioId)
        {
            milliseconds = mPlayer.getCurrentPosition();
        }

        return milliseconds;
    }

    public static PlayerState getPlayerState()
    {
        PlayerState state = PlayerState.UNINITIALIZED;
        if (mPlayer != null)
        {
            state = mPlayer.getState();
        }
        return state;
    }

    public static RadioStatus getRadioStatus()
    {
        RadioStatus status;
        if (mPlayer != null && mPlayer.getType() == IPlayer.Type.RADIO)
        {
            long radioId = mPlayer.getCurrentAudioId();
            PlayerState state = mPlayer.getState();
            // A null state is mapped to UNINITIALIZED so RadioStatus never carries null.
            if (state == null)
            {
                state = PlayerState.UNINITIALIZED;
            }
            status = new RadioStatus(radioId, state);
        }
        else
        {
            // Id 0 with UNINITIALIZED stands for no radio player.
            status = new RadioStatus(0, PlayerState.UNINITIALIZED);
        }

        return status;
    }

    public static int getAudioDuration(long audioId)
    {
        return mPlayer != null && mPlayer.getCurrentAudioId() == audioId ? mPlayer.getAudioDuration() : 0;
    }

    public static int getSleepValue()
    {
        return mSleepValue;
    }

    /**
     * Fires when the sleep delay ends: mSleepValue is cleared in any case, but only an existing
     * player is stopped, released and cleared, and only then is SLEEP_DONE posted sticky so
     * subscribers registering later still receive it.
     */
    private Runnable mSleepRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            mSleepValue = 0;
            if (mPlayer != null)
            {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;

                EventBus.getDefault().postSticky(Action.SLEEP_DONE);
            }

        }
    };

    /**
     * Resubmits the same worker to the pool after 1000 ms; the new runnable replaces mRunnable so
     * a later success can cancel it, and a rejection on this attempt is only printed with no
     * further retry.
     */
    public void retryThread(final WorkerThread workerThread)
    {
        if (workerThread != null)
        {
            int MILLISECONDS_OFFSET = 1000;

            mRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        mDecodeThreadPool.execute(workerThread);
                    }
                    catch (RejectedExecutionException e)
                    {
                        e.printStackTrace();
                    }
                }
            };

            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, MILLISECONDS_OFFSET);
        }
    }

    /**
     * Devices passing isSpeedChangeAvailable get the Exo-based player; all others get AudioPlayer.
     */
    public IPlayer getPlayer() {
        return isSpeedChangeAvailable() ? new GaltetroExoPlayer(this, this) : new AudioPlayer(this, this);
    }

    public static boolean isSpeedChangeAvailable() {
        // True on Jelly Bean or later unless the manufacturer string matches the excluded one,
        // compared ignoring case.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Build.MANUFACTURER.equalsIgnoreCase("amazon");
    }

    public static float getCurrentSpeed() {
        // 1f is reported when no player exists.
        return mPlayer != null ? mPlayer.getCurrentSpeed() : 1f;
    }

    public static boolean isPlayingRadio() {
        return mPlayer != null && mPlayer instanceof RadioPlayer;
    }

    public static Track getCurrentTrack() {
        return mPlayer != null ? mPlayer.getCurrentTrack() : null;
    }

    /**
     * Stopping the service runs onDestroy, which releases the player and cancels the sleep timer.
     */
    public static void stopService(Context context)
    {
        Intent intent = new Intent(context, PlayerService.class);
        context.stopService(intent);
    }
}
