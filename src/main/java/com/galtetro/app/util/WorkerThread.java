/*
 * A Runnable that forwards one command and its value to an IPlayer's execute method when run, so
 * that call happens on whichever thread runs it. The player, command and value are read only
 * inside run, so the setters change what a later run executes.
 */
package com.galtetro.app.util;

import android.content.Context;

import com.galtetro.app.player.Action;
import com.galtetro.app.player.IPlayer;

public class WorkerThread implements Runnable {

    private Action mCommand;
    private Object mValue;
    private IPlayer mPlayer;
    private Context context;

    public WorkerThread(IPlayer mediaPlayer, Action command, Object value, Context c) {
        mCommand = command;
        mValue = value;
        mPlayer = mediaPlayer;
        context = c;
    }

    @Override
    public void run() {
        // Anything execute throws propagates to the running thread.
        mPlayer.execute(mCommand, mValue);
    }

    /**
     * Replaces the command that the next run sends to the player.
     */
    public void setmCommand(Action mCommand) {
        this.mCommand = mCommand;
    }

    public void setmValue(Object mValue) {
        this.mValue = mValue;
    }

    public void setmPlayer(IPlayer mPlayer) {
        this.mPlayer = mPlayer;
    }
}
