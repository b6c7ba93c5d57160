/*
 * Process-wide singleton holding the ordered list of audios and the index of the current one, kept
 * in memory and mirrored to the database through queued jobs. Creating it queues
 * LoadDbPlaylistJob, which refills the list and then calls syncPlaylistDownloaded to merge
 * download state and set the index. Playing goes through syncAndPlayAudio, which queues a
 * SyncAudioJob with this object as its callback. finishAudioSync then records the index and tells
 * PlayerService to play. Many list accesses lock on PlayList.class, and changes are announced on
 * the default EventBus.
 */
package com.galtetro.app.playlist;

import android.content.Context;
import android.text.TextUtils;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.galtetro.app.api.GaltetroJobManager;
import com.galtetro.app.downloader.DownloadChangedEvent;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioQueue;
import com.galtetro.app.model.PlaylistEvent;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.player.Action;
import com.galtetro.app.player.DeletePlayerJob;
import com.galtetro.app.player.PlayerState;
import com.galtetro.app.player.StorePlayerJob;
import com.galtetro.app.service.PlayerService;
import com.galtetro.app.util.GaltetroUtils;
import com.galtetro.app.util.Log;
import com.path.android.jobqueue.Job;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlayList implements PlayListCallback{

    /**
     * Declared volatile so the double-checked creation in createInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile PlayList sInstance = null;

    private ArrayList<Audio> mPlayList;

    /**
     * Position of the current audio in mPlayList. The value -1 means there is none, as after
     * clearing or before loading completes.
     */
    private int index;

    private Context mContext;

    private PlayList(final Context context) {
        mPlayList = new ArrayList<Audio>();
        // Holding the application context keeps a shorter-lived context from being retained by the
        // singleton.
        mContext = context.getApplicationContext();
        index = -1;
        // Loading runs as a queued job, so the list starts empty and fills asynchronously.
        loadPlaylistFromDb();
        // Registration lets onEvent receive DownloadChangedEvent posts.
        EventBus.getDefault().register(this);
    }

    private static void createInstance(final Context context){
        // The unlocked test skips the monitor once the instance exists. The locked test stops two
        // threads from building two instances.
        if (sInstance == null){
            synchronized (PlayList.class){
                if(sInstance == null){
                    sInstance = new PlayList(context);
                }
            }
        }
    }

    public static PlayList init(final Context context){
        return getInstance(context);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static PlayList getInstance(final Context context){
        createInstance(context);
        return sInstance;
    }

    public int getCurrentPosition(){
        return index;
    }

    public boolean isAudioPlaying(){
        return getCurentAudio() != null;
    }

    public Audio getCurentAudio(){
        synchronized (PlayList.class){
            Audio audio = null;
            // Returns null whenever index is out of range, for example -1 before the playlist
            // loads.
            if (index > -1 && index < mPlayList.size()){
                audio = mPlayList.get(index);
            }
            return audio;
        }
    }

    /**
     * Advances to the next audio, queues it for sync and playback, and returns it. When none
     * follows, it returns null and, if continuous play is enabled, posts a sticky LOAD_MORE_AUDIOS
     * request.
     */
    public Audio playNextAudio(){
        if (mPlayList != null){
            Audio audio = null;
            int i = index;
            synchronized (PlayList.class){
                if (hasNext()){
                    i = index + 1;
                    // Example: with index -1 and size 3, hasNext is true and i = 0, so the first
                    // audio plays.
                    if (i < 0) i = 0;
                    if (i < mPlayList.size()){
                        audio = mPlayList.get(i);
                    }
                }
            }
            if (audio != null){
                syncAndPlayAudio(audio, false, false);
                // index changes only after the sync job is queued. If the job reports back through
                // finishAudioSync, that sets index again from the audio's list position.
                index = i;
                return audio;
            }
            else{
                boolean isContinuousPlay = UserPreferences.isContinuousPlay(mContext);
                if(isContinuousPlay)
                    EventBus.getDefault().postSticky(Action.LOAD_MORE_AUDIOS);
            }
        }
        return null;
    }

    public Audio playPreviousAudio(){
        if (mPlayList != null){
            Audio audio = null;
            // i stays 0 unless hasPrevious holds, and only then is audio non-null, so index
            // changes only when a previous audio exists.
            int i = 0;
            synchronized (PlayList.class){
                // Example: index 2 in a list of 4 gives i = 1.
                if (hasPrevious()){
                    i = index - 1;
                    audio = mPlayList.get(i);
                }
            }
            if (audio != null){
                syncAndPlayAudio(audio, false, false);
                index = i;
                return audio;
            }
        }

        return null;
    }

    public Audio getNextAudio(){
        Audio audio = null;
        if(mPlayList != null && hasNext()) {
            audio = mPlayList.get(index + 1);
        }
        return audio;
    }

    public Audio getPreviousAudio(){
        Audio audio = null;
        if(mPlayList != null && hasPrevious())
            audio = mPlayList.get(index - 1);
        return audio;
    }

    public void playAudio(Audio audio, final boolean forcePlayback){
        // An audio not in the list is synced with deletePlaylist true. When it returns through
        // finishAudioSync, addAudio clears the in-memory list first, so that audio becomes the
        // only entry.
        if (mPlayList.indexOf(audio) > -1){
            syncAndPlayAudio(audio, forcePlayback, false);
        }
        else{
            syncAndPlayAudio(audio, forcePlayback, true);
        }
    }

    public void playAudio(final Audio audio){
        playAudio(audio, false);
    }

    public synchronized boolean hasNext(){
        // Example: size 3 with index 2 gives false, while index -1 with any non-empty list gives
        // true.
        return mPlayList != null && mPlayList.size() > index + 1;
    }

    public synchronized boolean hasPrevious(){
        // True only when index is at least 1 and the list holds two or more entries.
        return mPlayList != null && index > 0 && mPlayList.size() > 1;
    }

    public ArrayList<Audio> getPlayList(){
        ArrayList<Audio> list = null;
        if (mPlayList != null){
            // Returns a new list, so callers can iterate or change it without touching the
            // playlist; the Audio objects themselves are shared.
            Audio[] audios = mPlayList.toArray(new Audio[0]);
            list = new ArrayList<Audio>(Arrays.asList(audios));

        }
        return list;
    }

    public void clearPlayListMemory(){
        synchronized (PlayList.class){
            mPlayList.clear();
            index = -1;
        }
    }

    public void clearPlayList(){
        clearPlayListMemory();
        // Unlike clearPlayListMemory, this also deletes every AudioQueue row, so the next database
        // load starts empty.
        new Delete().from(AudioQueue.class).execute();
    }

    public void queueAudio(final Audio audio){
        addAudio(audio, false);
        // Appends without starting playback; addAudio ignores an audio that is already present.
        EventBus.getDefault().post(Action.AUDIO_ADDED);
    }

    public int addAudio(final Audio audio, final boolean deleteAll){

        // deleteAll empties the in-memory list first and is also passed on to StorePlayerJob.
        if (deleteAll)
            clearPlayListMemory();

        // An audio already present keeps its position and nothing is stored. A new one is appended
        // and stored at its position; example: in a list of 3, a new audio gets position 3.
        int position = mPlayList.indexOf(audio);
        if(position < 0){
            synchronized (PlayList.class){
                mPlayList.add(audio);
                position = mPlayList.size() - 1;
            }
            final StorePlayerJob job = new StorePlayerJob(mContext, audio, position, deleteAll);
            GaltetroJobManager.getInstance(mContext).addJob(job);
        }
        return position;
    }

    public void removeAudio(final Audio audio){
        int size;
        synchronized (PlayList.class){
            int oldIndex = mPlayList.indexOf(audio);
            // When the current audio is removed and another follows, playback moves on first.
            if (oldIndex == index && hasNext()) {
                playNextAudio();
            }
            mPlayList.remove(audio);

            size = mPlayList.size();

            // Keeps index on the same audio when an earlier entry goes: with index 2, removing
            // position 0 gives 1. Example with the current audio at 2 and a next one:
            // playNextAudio sets index 3, and removing position 2 then decrementing leaves 2, the
            // new position of that next audio.
            if (oldIndex <= index)
                index--;
        }
        EventBus.getDefault().post(Action.AUDIO_DELETED);

        // An empty list or a negative index closes the player and announces PLAYLIST_EMPTY.
        if (index < 0 || size == 0){
            PlayerService.executeAudioAction(mContext, Action.CLOSE);
            EventBus.getDefault().post(PlaylistEvent.PLAYLIST_EMPTY);
        }
        // The database row is removed in the background, by id.
        final DeletePlayerJob job = new DeletePlayerJob(mContext, audio.getId());
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    /**
     * Moves the item at from to to, shifting the items in between by one. The current index
     * follows the current audio, whether it is the moved item or one of those shifted.
     */
    public void switchItems(final int from, final int to){
        if (from != to){
            synchronized (PlayList.class) {
                Audio a2 = mPlayList.get(to);
                Audio item = mPlayList.remove(from);
                mPlayList.add(to, item);
                if (index == from){
                    index = to;
                }
                else if (from < index && index <= to){
                    // Example: from 1, to 3, index 2; the current audio shifts left, so index
                    // becomes 1.
                    index--;
                }
                else if (to <= index && index < from){
                    // Example: from 3, to 1, index 2; the current audio shifts right, so index
                    // becomes 3.
                    index++;
                }

                //We asume only audios between positions have changed
                for(Audio audio : mPlayList.subList(Math.min(from,to), Math.max(from, to)+1)){
                    // Each audio in the moved span is stored again at its new position, found with
                    // indexOf.
                    final StorePlayerJob job = new StorePlayerJob(mContext, audio, mPlayList.indexOf(audio), false);
                    GaltetroJobManager.getInstance(mContext).addJob(job);
                }
            }
        }
    }



    private void loadPlaylistFromDb(){
        // Passing this object as the callback lets the job clear and refill this list.
        final LoadDbPlaylistJob job = new LoadDbPlaylistJob(mContext, this);
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    public boolean isPlaylistLoaded(){
        synchronized (PlayList.class){
            // True as soon as any audio is in memory, which can be before syncPlaylistDownloaded
            // has finished.
            int size = mPlayList.size();
            return size > 0;
        }
    }

    public void syncPlaylistDownloaded(){
        // The reconciliation runs as a high-priority background job, not on the caller's thread.
        final Job job = new JobImpl(Priority.HIGH) {
            @Override
            public void onRun() throws Throwable {
                Log.d("UPDATE AUDIO DOWNLOAD");
                final ArrayList<Long> ids;
                // Ids are copied under the lock, so the database queries below work from a
                // snapshot rather than the shared list.
                synchronized (PlayList.class) {
                    ids = new ArrayList<Long>(mPlayList.size());
                    for(Audio item : mPlayList){
                        ids.add(item.getId());
                    }
                }
                //Probamos si se ha descargado alguno ya
                final List<Audio> audios = new Select()
                        .from(Audio.class)
                        .where("_id IN (" + TextUtils.join(",", ids) + ")")
                        .execute();

                for(Audio audio : audios){
                    final int progress = audio.getPlayPosition();
                    // Audios with an AudioDownload row are handled here and removed from ids, so
                    // the second pass below covers only audios without one.
                    final AudioDownload download = new Select().from(AudioDownload.class).where("audio=?", audio.getId()).executeSingle();
                    if (download != null){
                        ids.remove(audio.getId());

                        synchronized(PlayList.class) {
                            // When present, the instance held in the playlist is updated instead
                            // of the one read from the database, so changes show through the
                            // shared list.
                            int oldPosition = mPlayList.indexOf(audio);
                            if (oldPosition > -1){
                                audio = mPlayList.get(oldPosition);
                            }
                        }
                        if (audio != null) {

                            final String file = download.getFile();
                            // A valid stored file becomes the audio's file. Otherwise the download
                            // record's file and progress are reset, the audio is marked ERROR, and
                            // both are saved.
                            if (GaltetroUtils.isValidFile(file)){
                                audio.setFile(download.getFile());
                            }
                            else{
                                download.setFile(null);
                                download.setProgress(0);
                                audio.setStatus(Audio.Status.ERROR);

                                audio.setPlayPosition(progress);
                                audio.saveAudio(true, Audio.Status.ERROR);
                                download.setAudio(audio);
                                download.save();
                            }
                            //Always sync the progress
                            audio.setPlayPosition(progress);
                        }
                    }
                }

                // Second pass, for audios with no download row: their stored file, when non-empty,
                // and their play position are copied onto the playlist instances.
                final List<Audio> audios2 = new Select()
                        .from(Audio.class)
                        .where("_id IN (" + TextUtils.join(",", ids) + ")")
                        .execute();

                // Restore state from database
                for (Audio audio : audios2) {
                    Audio a = null;
                    synchronized (PlayList.class) {
                        int indexPlaylist = mPlayList.indexOf(audio);
                        if (indexPlaylist > -1)
                            a = mPlayList.get(indexPlaylist);
                    }
                    if (a != null && !TextUtils.isEmpty(audio.getFile()))
                        a.setFile(audio.getFile());
                    if (a != null){
                        a.setPlayPosition(audio.getPlayPosition());
                    }
                }

                synchronized (PlayList.class) {
                    // Once loading is done, a list with entries but no current audio starts at the
                    // first one.
                    if (PlayList.this.index == -1 && mPlayList.size() > 0)
                        PlayList.this.index = 0;
                }
                //Ya ha terminado de cargarse el playlist, avisemos para que se actualize el estado
                EventBus.getDefault().post(PlaylistEvent.PLAYLIST_LOADED);
                Log.d("AUDIO PLAYLIST: " + mPlayList.size());
            }
        };
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    public void finishAudioSync(Audio audio, boolean forcePlayback, boolean deletePlaylist) {
        // addAudio returns the audio's existing position or the one it was appended at, and that
        // becomes the current index. With deletePlaylist true the list was cleared first, so the
        // index is 0.
        index = addAudio(audio, deletePlaylist);
        EventBus.getDefault().post(Action.AUDIO_ADDED);

        // forcePlayback selects FORCE_PLAY over PLAY.
        PlayerService.executeAudioAction(mContext, forcePlayback ? Action.FORCE_PLAY : Action.PLAY);
    }

    @Override
    public void putAudio(Audio audio) {
        synchronized (PlayList.class){
            int indexPlaylist = mPlayList.indexOf(audio);
            // The single-audio form skips duplicates.
            if (indexPlaylist < 0){
                mPlayList.add(audio);
            }
        }
    }

    @Override
    public void putAudio(List<Audio> audios) {
        synchronized (PlayList.class){
            // Unlike the single-audio form, this adds every entry without checking for duplicates.
            mPlayList.addAll(audios);
        }
    }

    /**
     * Playback never starts here directly. SyncAudioJob receives this object as its callback, with
     * forcePlayback and deletePlaylist passed through.
     */
    private void syncAndPlayAudio(final Audio audio, final boolean forcePlayback, final boolean deletePlaylist){
        final SyncAudioJob job = new SyncAudioJob(mContext, audio, this, forcePlayback, deletePlaylist);
        GaltetroJobManager.getInstance(mContext).addJob(job);
    }

    @Override
    public void stopPlayback() {
        PlayerService.executeAudioAction(mContext, Action.STOP);
    }

    /**
     * Called by EventBus for DownloadChangedEvent posts. It first copies the new status onto the
     * playlist's own instance of that audio.
     */
    public void onEvent(DownloadChangedEvent event){
        Audio currentAudio = null;
        synchronized (PlayList.class){
            int oldPosition = mPlayList.indexOf(event.audio);
            if (oldPosition > -1){
                currentAudio = mPlayList.get(oldPosition);
            }
        }
        if (currentAudio != null) {
            currentAudio.setStatus(event.status);
        }

        final Audio currentPlayer = getCurentAudio();
        // Ids are compared with equals, and a null id never matches.
        final boolean isCurrentPlaying = currentPlayer != null &&
                                         currentPlayer.getId() != null &&
                                         currentPlayer.getId().equals(event.audio.getId());

        // When the current audio finishes downloading while playing, its progress is read from
        // PlayerService and it is played again through playAudio. While paused, playback is
        // stopped instead.
        if (isCurrentPlaying && event.status == Audio.Status.DOWNLOADED){
            if (PlayerService.getPlayerState() == PlayerState.PLAYING){
                int playProgress = PlayerService.getPlaybackProgress(currentPlayer.getId());
                currentPlayer.setPlayPosition(playProgress);
                currentPlayer.setStatus(Audio.Status.DOWNLOADED);
                playAudio(currentPlayer);
            }
            else if (PlayerService.getPlayerState() == PlayerState.PAUSE){
                stopPlayback();
            }
        }
    }

    public void addAudios(ArrayList<Audio> data) {
        // This form adds the audios and then starts playback.
        addAudios(data, true);
    }

    public void addAudios(List<Audio> data, boolean play) {
        // skip audios already in the list
        ArrayList<Audio> queue = new ArrayList<Audio>();
        synchronized (PlayList.class) {
            for (Audio audio : data) {
                int position = mPlayList.indexOf(audio);
                if (position < 0){
                    mPlayList.add(audio);
                    queue.add(audio);
                }
            }
        }
        // store the new audios of the playlist
        final StorePlayerJob job = new StorePlayerJob(mContext, queue, index, false);
        // Only the newly added audios are stored, with the current index passed along.
        GaltetroJobManager.getInstance(mContext).addJob(job);
        // Plays the audio after the current one, which need not be one just added. Example: with
        // index 1 in a list of 2, adding three new audios plays position 2, the first new one.
        if(play) playNextAudio();
        EventBus.getDefault().post(Action.AUDIO_ADDED);
    }

    public int getAudioPosition(long id) {
        // Linear scan that returns the first position whose id matches, or -1 when none does.
        for(int i=0; i < mPlayList.size(); i++){
            if(mPlayList.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    public int getNumAudios() {
        return mPlayList != null ? mPlayList.size() : 0;
    }

    public void updatePlayPosition(Audio newAudio) {
        for (int i = 0; i < mPlayList.size(); i++){
            // Every entry with the same id receives both the play position and the play progress.
            if (mPlayList.get(i).getId().equals(newAudio.getId())){
                mPlayList.get(i).setPlayPosition(newAudio.getPlayPosition());
                mPlayList.get(i).setPlayProgress(newAudio.getPlayProgress());
            }
        }
    }
}
