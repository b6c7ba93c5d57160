/*
 * Reconciles a downloaded audio's stored file path with where the file actually sits on disk
 * before playback resumes. onRun stops playback through the callback, then reloads the Audio row
 * and, when it is DOWNLOADED, its AudioDownload inside one ActiveAndroid transaction. The
 * is-in-folder helpers and checkAudioRename pick a path that exists; onRun rewrites both records
 * to it, or marks the audio as an error when none is found. After the transaction ends it hands
 * the refreshed Audio and the two flags back through finishAudioSync. The helpers only build a
 * candidate path from the file's base name and test it; only checkAudioRename changes a record,
 * and only the AudioDownload's file.
 */
package com.galtetro.app.playlist;

import android.content.Context;
import android.os.Environment;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Select;
import com.crashlytics.android.Crashlytics;
import com.galtetro.app.downloader.AudioManager;
import com.galtetro.app.job.JobImpl;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.Priority;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.util.GaltetroUtils;

import java.io.File;

public class SyncAudioJob extends JobImpl
{
    private Context mContext;
    private Audio mAudio;
    private PlayListCallback mCallback;
    /**
     * Neither flag affects path resolution; both are only passed back unchanged in
     * finishAudioSync.
     */
    private boolean forcePlayback;
    private boolean deletePlaylist;

    public SyncAudioJob(Context context, Audio audio, PlayListCallback callback, boolean forcePlayback,
            boolean deletePlaylist)
    {
        super(Priority.HIGH);
        mContext = context;
        mAudio = audio;
        mCallback = callback;
        this.forcePlayback = forcePlayback;
        this.deletePlaylist = deletePlaylist;
    }

    @Override
    public void onRun() throws Throwable
    {
        // Playback is stopped before any record is read or rewritten, so the callback always sees
        // the stop before the finishAudioSync at the end.
        mCallback.stopPlayback();

        // setTransactionSuccessful is reached only if nothing above it throws, so a failure
        // anywhere rolls back every path rewrite; endTransaction in finally still closes the
        // transaction, and the exception then skips finishAudioSync.
        ActiveAndroid.beginTransaction();
        try
        {
            // Reloads by id so the status check uses the stored row, not the constructor's
            // instance; the field is replaced, so the callback receives this reloaded object.
            mAudio = new Select().from(Audio.class).where("_id=?", mAudio.getId()).executeSingle();

            // Audio in any other status passes through untouched and the transaction commits with
            // no writes.
            if (mAudio.getStatus() == Audio.Status.DOWNLOADED)
            {
                AudioDownload audioDownload = new Select().from(AudioDownload.class).where("audio=?", mAudio.getId())
                        .executeSingle();

                String file = audioDownload.getFile();
                // Locations are tried in order: the recorded path, the preferred download folder,
                // the app's external files dir, external storage "/galtetro", and finally the "_"
                // renamed variant.
                if (GaltetroUtils.isValidFile(file))
                {
                    // With parallel downloads off, a zero-length file at the recorded path may
                    // have a renamed copy; checkAudioRename can only update audioDownload, and the
                    // next lines copy whatever path it now holds into the audio.
                    if (!AudioManager.isParallelDownloadsAllowed())
                    {
                        if (new File(file).length() == 0)
                        {
                            checkAudioRename(file, audioDownload);
                        }
                    }
                    // The old file value is moved into the link before the file is overwritten;
                    // each branch that keeps the audio repeats this swap.
                    mAudio.setLink(mAudio.getFile());
                    mAudio.setFile(audioDownload.getFile());
                    mAudio.saveAudio();
                }
                else if (isAudioInDownloadFolder(file))
                {
                    String name = new File(file).getName();

                    /// Get new file
                    UserPreferences userPreferences = new UserPreferences(mContext);
                    String folder = userPreferences.getDownloadFolder();
                    // Trimming a trailing slash keeps one separator, e.g. "/sdcard/Music/" and
                    // "a.mp3" give "/sdcard/Music/a.mp3", the same path isAudioInDownloadFolder
                    // just found.
                    if (folder.endsWith("/"))
                    {
                        folder = folder.substring(0, folder.length() - 1);
                    }
                    String newfile = folder + "/" + name;

                    /// Update audio
                    mAudio.setLink(mAudio.getFile());
                    mAudio.setFile(newfile);
                    // The download's new path reaches storage through the save after the branches,
                    // not through saveAudio.
                    audioDownload.setFile(newfile);
                    mAudio.saveAudio();
                }
                else if (isAudioInternalMemory(file))
                {
                    String name = new File(file).getName();

                    /// Get new file
                    String folder = mContext.getExternalFilesDir(null).getAbsolutePath();
                    if (folder.endsWith("/"))
                    {
                        folder = folder.substring(0, folder.length() - 1);
                    }
                    String newfile = folder + "/" + name;

                    /// Update audio
                    mAudio.setLink(mAudio.getFile());
                    mAudio.setFile(newfile);
                    audioDownload.setFile(newfile);
                    mAudio.saveAudio();
                }
                else if (isAudioExternalStorage(file))
                {
                    String name = new File(file).getName();

                    /// Get new file
                    String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galtetro";
                    if (folder.endsWith("/"))
                    {
                        folder = folder.substring(0, folder.length() - 1);
                    }
                    String newfile = folder + "/" + name;

                    /// Update audio
                    mAudio.setLink(mAudio.getFile());
                    mAudio.setFile(newfile);
                    audioDownload.setFile(newfile);
                    mAudio.saveAudio();
                }
                else if (AudioManager.isParallelDownloadsAllowed() || !checkAudioRename(audioDownload.getFile(), audioDownload))
                {
                    Crashlytics.logException(new Exception("Audio descargado marcado como error: " + file));

                    // Path and progress are cleared on the download and the audio is saved with
                    // ERROR; the cleared download fields are stored by the save below.
                    audioDownload.setFile(null);
                    audioDownload.setProgress(0);
                    mAudio.saveAudio(true, Audio.Status.ERROR);
                }
                else
                {
                    mAudio.setLink(mAudio.getFile());
                    mAudio.setFile(audioDownload.getFile());
                    mAudio.saveAudio();
                }
                // Runs for every DOWNLOADED branch, including the error one, so each path or
                // progress change made on audioDownload is persisted.
                audioDownload.setAudio(mAudio);
                audioDownload.save();
            }

            ActiveAndroid.setTransactionSuccessful();
        }
        finally
        {
            ActiveAndroid.endTransaction();
        }

        // Runs after the transaction is closed and only when onRun got here without throwing.
        mCallback.finishAudioSync(mAudio, forcePlayback, deletePlaylist);
    }

    /**
     * Checks for a file with the same base name in the user's download folder, e.g.
     * "/old/dir/a.mp3" is tested as "<folder>/a.mp3". Any exception, such as a null path or
     * folder, yields false so onRun tries the next location.
     */
    public boolean isAudioInDownloadFolder(String file)
    {
        try
        {
            String name = new File(file).getName();

            /// Get new file
            UserPreferences userPreferences = new UserPreferences(mContext);
            String folder = userPreferences.getDownloadFolder();
            if (folder.endsWith("/"))
            {
                folder = folder.substring(0, folder.length() - 1);
            }
            String newfile = folder + "/" + name;

            ///Comprueba si existe el nuevo archivo
            return new File(newfile).exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Same test against the app's external files directory; if getExternalFilesDir returns null,
     * the resulting exception yields false.
     */
    public boolean isAudioInternalMemory(String file)
    {
        try
        {
            String name = new File(file).getName();

            /// Get new file
            String folder = mContext.getExternalFilesDir(null).getAbsolutePath();
            if (folder.endsWith("/"))
            {
                folder = folder.substring(0, folder.length() - 1);
            }
            String newfile = folder + "/" + name;

            ///Comprueba si existe el nuevo archivo
            return new File(newfile).exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Same test against a "galtetro" folder at the root of external storage.
     */
    public boolean isAudioExternalStorage(String file)
    {
        try
        {
            String name = new File(file).getName();

            /// Get new file
            String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/galtetro";
            if (folder.endsWith("/"))
            {
                folder = folder.substring(0, folder.length() - 1);
            }
            String newfile = folder + "/" + name;

            ///Comprueba si existe el nuevo archivo
            return new File(newfile).exists();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Acts only when the file has length 0, which File.length also reports for a missing file. It
     * inserts "_" before the last dot of the canonical path, e.g. "/x/song.mp3" becomes
     * "/x/song_.mp3"; if that is valid it is written to audioDownload and true is returned,
     * otherwise or on any exception it returns false and leaves audioDownload unchanged.
     */
    public boolean checkAudioRename(String file, AudioDownload audioDownload)
    {
        boolean validFile = false;
        try
        {
            long length = new File(file).length();
            if (length == 0)
            {
                String extension = "";

                String f = new File(file).getCanonicalPath();

                if (f.contains("."))
                {
                    // The extension keeps its leading dot, e.g. ".mp3", so the rebuilt path ends
                    // "_.mp3".
                    extension = f.substring(f.lastIndexOf(".", f.length()));
                }

                // With no dot, lastIndexOf returns -1, substring throws, and the catch leads to a
                // false result.
                String newPath = f.substring(0, f.lastIndexOf(".")) + "_" + extension;

                if (GaltetroUtils.isValidFile(newPath))
                {
                    audioDownload.setFile(newPath);
                    validFile = true;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return validFile;
    }
}
