/*
 * Builds the foreground notification for PlayerService and keeps it up to date. Each
 * buildNotification call rebuilds the layouts and posts them through startForeground. On Honeycomb
 * and later it uses a custom collapsed layout, plus an expanded one from Jelly Bean on. The layout
 * buttons fire PendingIntents that start PlayerService with the action's name. Artwork is loaded
 * afterwards by Picasso through a shared Target, which edits the layouts and posts the same
 * notification again. changePlaybackControls and the artwork callback do nothing until a build has
 * set mNotification, so a build must come first.
 */
package com.galtetro.app.player.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.galtetro.app.R;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.playlist.PlayList;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.ui.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.lang.ref.WeakReference;

public class NotificationHelper {


    private final Context mContext;
    private final Service mService;
    private final NotificationManager mNotificationManager;
    /**
     * Bound to the service's main looper, so Picasso requests and layout edits from the artwork
     * callback run on the main thread.
     */
    private final Handler mHandler;

    /**
     * Stays null until the first buildNotification call; changePlaybackControls and the artwork
     * callback check it before touching anything.
     */
    private Notification mNotification = null;
    private RemoteViews mNotificationTemplate;
    /**
     * Only assigned on Jelly Bean and later, so it stays null on older devices; later code checks
     * for this.
     */
    private RemoteViews mExpandedView;

    /**
     * Constructor for NotificationHelper class
     *
     * @param context Context
     * @param service  Service
     */
    public NotificationHelper(Context context, Service service) {

        mContext = context;
        mService = service;

        mHandler = new Handler(mService.getMainLooper());

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Create or update player notification from audio data
     */
    public void buildNotification(String title, String subtitle, String image, boolean hasNext, boolean hasPrevious, boolean isDownloaded, boolean useTicker, boolean isRadio) {
    	// The notification is posted first with the launcher icon, then artwork is fetched
    	// asynchronously; a null image keeps the launcher icon.
    	buildNotification(title, subtitle, hasNext, hasPrevious, isDownloaded, useTicker, isRadio);
    	// isDownloaded selects how the string is read: as a local file path when true, otherwise
    	// as a URI for Picasso.
    	if (hasHoneycomb() && image!=null) {
    		loadImage(image, isDownloaded); 
    	}
    }
    
    public void buildNotification(String title, String subtitle, int image, boolean hasNext, boolean hasPrevious, boolean isDownloaded, boolean useTicker, boolean isRadio) {
    	buildNotification(title, subtitle, hasNext, hasPrevious, isDownloaded, useTicker, isRadio);
    	// A resource image cannot be null, so only the API level is checked before loading it.
    	if (hasHoneycomb()) {
    		loadImage(image); 
    	}
    }

    @SuppressLint("NewApi")
    public void buildNotification(String title, String subtitle, boolean hasNext, boolean hasPrevious, boolean isDownloaded, boolean useTicker, boolean isRadio) {

        // Stays null when useTicker is false, so no ticker text is shown for that update.
        CharSequence tickerText = null;
        
        if (useTicker) {
            tickerText = mContext.getString(R.string.player_notification_playing, title);
        } 
        
        if (hasHoneycomb()) {
            // Build the RemoteViews
            mNotificationTemplate = new RemoteViews(mContext.getPackageName(), R.layout.notification_template_base);
            mNotificationTemplate.setTextViewText(R.id.notification_base_line_one, title);
            mNotificationTemplate.setTextViewText(R.id.notification_base_line_two, subtitle);
            mNotificationTemplate.setImageViewResource(R.id.notification_base_image,R.drawable.ic_launcher);

            mNotificationTemplate.setViewVisibility(R.id.notification_base_next, hasNext?View.VISIBLE:View.GONE);
            mNotificationTemplate.setViewVisibility(R.id.notification_base_previous, hasPrevious?View.VISIBLE:View.GONE);
            // Live radio cannot seek, so isRadio hides both seek buttons; for example isRadio=true
            // sets seek_30 and seek_prev_10 to GONE.
            mNotificationTemplate.setViewVisibility(R.id.notification_seek_30, isRadio?View.GONE:View.VISIBLE);
            mNotificationTemplate.setViewVisibility(R.id.notification_seek_prev_10, isRadio?View.GONE:View.VISIBLE);

            mNotification = new NotificationCompat.Builder(mContext)
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setContentIntent(getPendingIntent())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContent(mNotificationTemplate)
                    .setTicker(tickerText)
                    .build();

            // Initialize the controls
            initPlaybackActions();
            
            if (hasJellybean()) {
            	// Build the expanded fields if possible
	            mExpandedView = new RemoteViews(mContext.getPackageName(),R.layout.notification_template_expanded_base);
	            // bigContentView is assigned before the expanded fields are filled; the filling
	            // happens on the same mExpandedView object before startForeground posts it.
	            mNotification.bigContentView = mExpandedView;
	            initExpandedPlaybackActions();
	            
	            mExpandedView.setTextViewText(R.id.notification_expanded_base_line_one, title);
	            mExpandedView.setTextViewText(R.id.notification_expanded_base_line_two, subtitle);
	            mExpandedView.setImageViewResource(R.id.notification_expanded_base_image,R.drawable.ic_launcher);
	            mExpandedView.setViewVisibility(R.id.notification_expanded_seek_30, isRadio?View.GONE:View.VISIBLE);
	            mExpandedView.setViewVisibility(R.id.notification_expanded_seek_prev_10, isRadio?View.GONE:View.VISIBLE);
	             // Force an update to make sure the collapsed playback controls show
	             // up properly
	            changePlaybackControls(PlayerService.getPlayerState() == PlayerState.PLAYING, hasNext, hasPrevious, isRadio);
            
            }
            
            // startForeground needs a notification, and reusing R.id.notificationId means each
            // rebuild replaces the previous one.
            mService.startForeground(R.id.notificationId, mNotification);
            
        } else {
        	// Build the simplest notification
            mNotification = new NotificationCompat.Builder(mContext)
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setTicker(tickerText)
                    .setContentIntent(getPendingIntent())
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setWhen(System.currentTimeMillis())
                    .build();

            // FLAG_NO_CLEAR keeps a clear-all action from removing the playing notification.
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            mNotification.icon = R.drawable.ic_stat_notification;
            mService.startForeground(R.id.notificationId, mNotification);

        }
    }

    /**
     * One Target is shared by both loadImage versions and held in a field, so it stays reachable
     * while a load runs and cancelRequest can find the earlier request.
     */
    Target target = new Target() {
        WeakReference<Bitmap> imageBitmapRef;
		@Override
		public void onBitmapFailed(Drawable errorDrawable) {}

		@Override
		public void onBitmapLoaded(Bitmap imageBitmap, Picasso.LoadedFrom arg1) {
			// The bitmap is held weakly; if it is collected before the posted Runnable runs, the
			// check below fails and no update is made.
			imageBitmapRef = new WeakReference<Bitmap>(imageBitmap);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The check also skips the update if no notification has been built yet, so
					// late callbacks cannot act on missing layouts.
					if (imageBitmapRef.get() != null && mNotification!=null && mNotificationManager!=null) {
						mNotificationTemplate.setImageViewBitmap(R.id.notification_base_image, imageBitmapRef.get());
						if (mExpandedView!=null) {
							mExpandedView.setImageViewBitmap(R.id.notification_expanded_base_image, imageBitmapRef.get());
						}
						try {
			                // The notification is posted again under the same ID so the new bitmap
			                // on the layouts is shown; an IllegalStateException is only logged.
			                mNotificationManager.notify(R.id.notificationId, mNotification);
			            } catch (IllegalStateException e) {
			                Log.e("NotificationHelper", "goToIdleState - " + e);
			            }
					}	
				}
			});
		}

		@Override
		public void onPrepareLoad(Drawable arg0) {}
    	
    };
    
    private void loadImage(final String image, final boolean isDownloaded) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// Cancelling the earlier request first stops older artwork from arriving after
				// newer artwork and replacing it.
				Picasso.with(mService.getApplicationContext()).cancelRequest(target);
				if (isDownloaded) {
					File imgFile = new File(image);
					// skipMemoryCache makes Picasso fetch again instead of reusing an in-memory
					// bitmap.
					Picasso.with(mService.getApplicationContext()).load(imgFile).skipMemoryCache().into(target);
				} else {
					Picasso.with(mService.getApplicationContext()).load(image).skipMemoryCache().into(target);
				}
				
				
			}	
		});
	}
    
    private void loadImage(final int image) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Picasso.with(mService.getApplicationContext()).cancelRequest(target);
				// Same flow as the string version: cancel any earlier request, then load the
				// drawable resource into the shared target.
				Picasso.with(mService.getApplicationContext()).load(image).skipMemoryCache().into(target);	
			}	
		});
	}

    /**
     * Attach intents to collapsed state controls
     */
    private void initPlaybackActions() {
        // Play and pause
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_play, retrievePlaybackActions(Action.PLAY_PAUSE));
        // Skip tracks
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_next, retrievePlaybackActions(Action.NEXT));
        // Previous tracks
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_previous, retrievePlaybackActions(Action.PREVIOUS));
        // Dismiss the notification
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_base_collapse, retrievePlaybackActions(Action.CLOSE));
        // Seek +30 sec
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_seek_30, retrievePlaybackActions(Action.SEEK_NEXT));
        // Seek -10 sec
    	mNotificationTemplate.setOnClickPendingIntent(R.id.notification_seek_prev_10, retrievePlaybackActions(Action.SEEK_PREV));
    	// The play button starts with the pause icon; only the Jelly Bean path corrects it by
    	// calling changePlaybackControls.
    	mNotificationTemplate.setImageViewResource(R.id.notification_base_play,R.drawable.ic_action_pause_notification);
    }

    /**
     * Attach intents to expanded layout controls
     */
    private void initExpandedPlaybackActions() {
        // Play and pause
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_play, retrievePlaybackActions(Action.PLAY_PAUSE));
        // Skip tracks
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_next, retrievePlaybackActions(Action.NEXT));
        // Previous tracks
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_previous, retrievePlaybackActions(Action.PREVIOUS));
         // Dismiss the notification
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_base_collapse, retrievePlaybackActions(Action.CLOSE));
        // Seek +30 sec
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_seek_30, retrievePlaybackActions(Action.SEEK_NEXT));
        // Seek -10 sec
    	mExpandedView.setOnClickPendingIntent(R.id.notification_expanded_seek_prev_10, retrievePlaybackActions(Action.SEEK_PREV));
    	// The expanded play button likewise starts on the pause icon until changePlaybackControls
    	// updates it.
    	mExpandedView.setImageViewResource(R.id.notification_expanded_base_play,R.drawable.ic_action_pause_notification);
    }

    /**
     * Removes the player notification and takes the service
     * out of the foreground.
     */
    public void dismissNotification() {
    	NotificationManager mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling by R.id.notificationId and then stopForeground(true) removes the notification
        // and drops foreground status.
        mNotificationManager.cancel(R.id.notificationId);
        mService.stopForeground(true);

    }

    /**
     * Update player notification
     *
     * @param isPlaying true if a track is playing, false otherwise
     * @param isRadio true if the track is a live radio
     */
    public void changePlaybackControls(boolean isPlaying, boolean isRadio) {
    	// Reads next and previous availability from the PlayList singleton, then hands off to the
    	// full version.
    	changePlaybackControls(isPlaying, PlayList.getInstance(mContext).hasNext(), PlayList.getInstance(mContext).hasPrevious(), isRadio);
    }

    public void changePlaybackControls(boolean isPlaying, boolean hasNext, boolean hasPrevious, boolean isRadio) {
    	// Does nothing before buildNotification has run, since mNotification is still null then.
    	if (mNotification!=null && mNotificationManager!=null) {
	        // Update the play button image based on the state of the player
	        if (hasHoneycomb() && mNotificationTemplate!=null) {
	        	// isPlaying=true shows the pause icon and false shows play, so the button shows
	        	// the action a tap performs.
	        	mNotificationTemplate.setImageViewResource(R.id.notification_base_play, isPlaying?R.drawable.ic_action_pause_notification:R.drawable.ic_action_play_notification);
	        	// For radio, next and previous visibility is left as the last build set it.
	        	if (!isRadio) {
	        		 mNotificationTemplate.setViewVisibility(R.id.notification_base_next, hasNext?View.VISIBLE:View.GONE);
	        		 mNotificationTemplate.setViewVisibility(R.id.notification_base_previous, hasPrevious?View.VISIBLE:View.GONE);
	        	}
	        }
	        // mExpandedView keeps its last layout between builds, so this branch runs whenever an
	        // earlier Jelly Bean build created it.
	        if (hasJellybean() && mExpandedView!=null ) {
	        	mExpandedView.setImageViewResource(R.id.notification_expanded_base_play, isPlaying?R.drawable.ic_action_pause_notification:R.drawable.ic_action_play_notification);
	        	if (!isRadio) {
	        		mExpandedView.setViewVisibility(R.id.notification_expanded_base_next, hasNext?View.VISIBLE:View.GONE);
	        		mExpandedView.setViewVisibility(R.id.notification_expanded_base_previous, hasPrevious?View.VISIBLE:View.GONE);
	        	}
	        }
	        try {
	            // Posts the edited notification again under the same ID so the changes appear; an
	            // IllegalStateException is only logged.
	            mNotificationManager.notify(R.id.notificationId, mNotification);
	        } catch (IllegalStateException e) {
	            Log.e("NotificationHelper", "goToIdleState - " + e);
	        }
    	}

    }

    /**
     * Helper method for intents associated to each player action
     *
     * @param action to be performed
     *
     * @return PendingIntent associated to the action
     */
    private final PendingIntent retrievePlaybackActions(Action action) {
        final ComponentName serviceName = new ComponentName(mService, PlayerService.class);
        Intent intent;
        PendingIntent pendingIntent;

        final int requestCode;

        // Play/pause, next, previous and close get request codes 1 to 4; every other action,
        // including both seeks, falls to 0.
        switch (action) {
            case PLAY_PAUSE:
                requestCode = 1;
                break;
            case NEXT:
                requestCode = 2;
                break;
            case PREVIOUS:
                requestCode = 3;
                break;
            case CLOSE:
                requestCode = 4;
                break;
            default:
                requestCode = 0;
                break;
        }

        // The intent action is the enum constant's name, for example "NEXT", and PlayerService
        // reads it to choose the command.
        intent = new Intent(action.name());
        intent.setComponent(serviceName);
        // Intents that differ in action are treated as different PendingIntents, so the two seek
        // actions stay distinct even though both use request code 0.
        pendingIntent = PendingIntent.getService(mService, requestCode, intent, 0);
        return pendingIntent;
    }

    /**
     * Creates the pending intent to be associated to the notification
     * that opens the player
     *
     * @return PendingIntent
     */
    private PendingIntent getPendingIntent() {
        Intent notificationIntent = new Intent(mContext, MainActivity.class);
        notificationIntent.putExtra("show_player", true);
        // FLAG_ACTIVITY_CLEAR_TOP together with the show_player extra brings MainActivity forward
        // with the player view requested.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and no flags, so each call returns a matching PendingIntent for this same
        // intent.
        PendingIntent contentIntent = PendingIntent.getActivity(mService, 0,notificationIntent, 0);

        return contentIntent;
    }

    /**
     * Determine if device's Android version is Honeycomb (3.0) or higher
     * 
     * @return true if Android version is 3.0 or higher
     */
    private boolean hasHoneycomb() {
    	
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Determine if device's Android version is JellyBean (4.1) or higher
     * 
     * @return true if Android version is 4.1 or higher
     */
    private boolean hasJellybean() {
    	
    	// Jelly Bean (API 16) is the level that has bigContentView, which the expanded layout
    	// uses.
    	return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

}
