/*
 * Turns system broadcasts into player commands sent through PlayerService.executeAction. A
 * noisy-audio broadcast pauses playback, media-button presses map to play, pause, stop and track
 * moves, and any other intent action closes the player.
 */
package com.galtetro.app.player.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.galtetro.app.player.Action;
import com.galtetro.app.service.PlayerService;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        // CLOSE is the fallback for any intent action other than the two checked below.
        Action action = Action.CLOSE;
        if (intent.getAction().equals(
                android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            action = Action.PAUSE;
        } else if (intent.getAction().equals(
                Intent.ACTION_MEDIA_BUTTON)){
            KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
            // Only the key-down half of each press is acted on, so one press and release yield one
            // command.
            if (event.getAction() != KeyEvent.ACTION_DOWN)
                return;
            Intent i = new Intent(ctx, PlayerService.class);
            switch(event.getKeyCode()){
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    action = Action.PLAY;
                    break;
                // A headset hook press toggles just like the play/pause key.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    action = Action.PLAY_PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    action = Action.PAUSE;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    action = Action.STOP;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    action = Action.NEXT;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    action = Action.PREVIOUS;
                    break;
                // Other key codes are ignored.
                default: return;
            }
        }
        // Reached for the noisy broadcast, a mapped key or any other intent action; unmapped keys
        // have already returned.
        PlayerService.executeAction(ctx, action);
    }
}
