package com.galtetro.app.util;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.content.ContentProvider;
import com.flurry.android.FlurryAgent;
import com.galtetro.app.R;
import com.galtetro.app.model.Audio;
import com.galtetro.app.model.AudioCategory;
import com.galtetro.app.model.AudioDownload;
import com.galtetro.app.model.AudioLike;
import com.galtetro.app.model.AudioListened;
import com.galtetro.app.model.AudioPending;
import com.galtetro.app.model.AudioPlaying;
import com.galtetro.app.model.AudioPlaylist;
import com.galtetro.app.model.AudioPodcast;
import com.galtetro.app.model.AudioQueue;
import com.galtetro.app.model.AudioSearch;
import com.galtetro.app.model.AudioSubscription;
import com.galtetro.app.model.AudioSuggestion;
import com.galtetro.app.model.FeaturedGallery;
import com.galtetro.app.model.Podcast;
import com.galtetro.app.model.PodcastSubscribed;
import com.galtetro.app.model.SurpriseMeAudio;
import com.galtetro.app.model.UserPreferences;
import com.galtetro.app.model.magazine.AudioMagazine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the whole app: network state, formatting, sharing, storage, links and
 * tracking.
 */
public class GaltetroUtils {

    /**
     * Timestamps below this value are taken as seconds, the others as milliseconds.
     */
    private static final long MAX_SECONDS_TIMESTAMP = 100000000000L;

    private static final int MAX_REDIRECTS = 10;

    private static final int CONNECTION_TIMEOUT = 15000;

    /**
     * How long a list ignores taps after one opened a dialog, so a double tap opens it once.
     */
    private static final int LIST_DISABLED_TIME = 1000;

    /**
     * Every table that links audios, so that loaders showing audio rows refresh.
     */
    private static final List<Class<? extends Model>> AUDIABLE_TABLES = Arrays.<Class<? extends Model>>asList(
            Audio.class, AudioCategory.class, AudioDownload.class, AudioLike.class, AudioListened.class,
            AudioPending.class, AudioPlaying.class, AudioPodcast.class, AudioQueue.class, AudioSearch.class,
            AudioSubscription.class, AudioSuggestion.class, AudioMagazine.class, SurpriseMeAudio.class,
            FeaturedGallery.class, PodcastSubscribed.class);

    //region Network

    /**
     * True when there is an active network, even one still connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * True when the active network, of any kind, is connected.
     */
    public static boolean hasConnectivity(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True when Wi-Fi is enabled and it is the connected active network.
     */
    public static boolean isWifiOn(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return false;
        }
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    //endregion

    //region Formatting

    /**
     * Player time: "MM:SS", or "H:MM:SS" from one hour on. 65000 gives "01:05".
     */
    public static String formatMilliseconds(int milliseconds) {
        int totalSeconds = Math.max(milliseconds, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds % 3600) / 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    /**
     * Date of an audio or podcast update. Within the last week it is relative ("hace 2 días"),
     * otherwise the date itself, with the year only when it is not the current one. The timestamp
     * may be in seconds or milliseconds; 0 or less gives an empty text.
     */
    public static String getReadableDate(long timestamp, Context context) {
        if (timestamp <= 0) {
            return "";
        }
        long time = toMillis(timestamp);
        long now = System.currentTimeMillis();
        if (now - time < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.DAY_IN_MILLIS).toString();
        }
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(time);
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
        if (date.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
            flags |= DateUtils.FORMAT_NO_YEAR;
        } else {
            flags |= DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateTime(context, time, flags);
    }

    /**
     * Time since a comment was posted, down to the minute: "hace 5 minutos". The timestamp may be
     * in seconds or milliseconds.
     */
    public static String calculateTimeAgo(long timestamp, Context context) {
        long time = toMillis(timestamp);
        long now = System.currentTimeMillis();
        return DateUtils.getRelativeTimeSpanString(Math.min(time, now), now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static long toMillis(long timestamp) {
        return timestamp < MAX_SECONDS_TIMESTAMP ? timestamp * 1000 : timestamp;
    }

    /**
     * The number of audios with the grouping of the current locale, e.g. 1234 gives "1.234" in
     * Spanish.
     */
    public static String formatAudiosLabel(int numAudios) {
        return NumberFormat.getIntegerInstance().format(numAudios);
    }

    /**
     * The number shown in a text, or 0 when it holds none.
     */
    public static int getInteger(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public static int dpToPixels(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    //endregion

    //region Magazine weeks

    /**
     * Start of a week in unix seconds: Monday 00:00:00 local time. Week 0 is the current one, -1
     * the previous one and so on.
     */
    public static long getStartTimeForWeek(int week) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Days since Monday: Monday gives 0 and Sunday 6.
        int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        calendar.add(Calendar.DAY_OF_MONTH, 7 * week);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * End of a week in unix seconds: the last second before the next week starts.
     */
    public static long getEndTimeForWeek(int week) {
        return getStartTimeForWeek(week + 1) - 1;
    }

    //endregion

    //region Sharing

    /**
     * Opens the share chooser with a ready-made text.
     */
    public static void shareAudio(Activity activity, String text) {
        shareText(activity, text);
    }

    public static void sharePodcast(Activity activity, Podcast podcast) {
        String link = Constants.SHARE_URL + toSlug(podcast.getName()) + "_sq_f1" + podcast.getId() + "_1.html";
        shareText(activity, activity.getString(R.string.share_text, podcast.getName()) + " " + link);
    }

    public static void sharePlaylist(Activity activity, AudioPlaylist playlist) {
        String link = Constants.SHARE_URL + toSlug(playlist.getName()) + "_bk_list_" + playlist.getId() + "_1.html";
        shareText(activity, activity.getString(R.string.share_text, playlist.getName()) + " " + link);
    }

    /**
     * Shares the favourites of a user. Without a user id, the logged-in user's list is shared.
     */
    public static void shareFavouritesList(Activity activity, Long userId) {
        long id = userId != null ? userId : new UserPreferences(activity).getId();
        String title = activity.getString(R.string.myGaltetro_favourites);
        String link = Constants.SHARE_URL + toSlug(title) + "_ak_" + id + "_1.html";
        shareText(activity, activity.getString(R.string.share_text, title) + " " + link);
    }

    private static void shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * The name as it goes in a link: lower case ASCII words joined by hyphens, without
     * underscores, which the link parser uses as separators. "Mi Lista Ñ" gives "mi-lista-n".
     */
    private static String toSlug(String name) {
        if (name == null) {
            return "galtetro";
        }
        String ascii = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        String slug = ascii.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "-").replaceAll("^-+|-+$", "");
        return slug.isEmpty() ? "galtetro" : slug;
    }

    //endregion

    //region Links

    /**
     * The stream link of an audio file, tagged as a play from the app. Local paths are returned
     * as they are.
     */
    public static String getListenLink(Context context, String url) {
        return tagLink(context, url, "listen");
    }

    /**
     * The download link of an audio file, tagged as a download from the app. Local paths are
     * returned as they are.
     */
    public static String getDownloadLink(Context context, String url) {
        return tagLink(context, url, "download");
    }

    private static String tagLink(Context context, String url, String action) {
        if (url == null || !url.startsWith("http")) {
            return url;
        }
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("ref", "android")
                .appendQueryParameter("action", action)
                .appendQueryParameter("v", String.valueOf(getAppVersion(context)))
                .build().toString();
    }

    /**
     * Follows the HTTP redirects of a link. Returns the final URL and its content type, which is
     * null when unknown. On a network error the last URL reached is returned.
     */
    public static Pair<String, String> retrieveRedirectUrl(String url) {
        String[] info = followRedirects(url);
        return new Pair<>(info[0], info[2]);
    }

    /**
     * Like retrieveRedirectUrl, with the content length: keys "url", "size" (bytes, -1 when
     * unknown) and "content" (the content type, or null).
     */
    public static HashMap<String, String> retrieveRedirectUrlWithSize(String url) {
        String[] info = followRedirects(url);
        HashMap<String, String> result = new HashMap<>();
        result.put("url", info[0]);
        result.put("size", info[1]);
        result.put("content", info[2]);
        return result;
    }

    /**
     * Returns {final url, content length, content type}. Redirects are followed by hand, because
     * HttpURLConnection does not follow them between http and https.
     */
    private static String[] followRedirects(String url) {
        String current = url;
        String size = "-1";
        String contentType = null;
        HttpURLConnection connection = null;
        try {
            for (int i = 0; i < MAX_REDIRECTS; i++) {
                connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(CONNECTION_TIMEOUT);
                connection.setReadTimeout(CONNECTION_TIMEOUT);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (code >= 300 && code < 400 && location != null) {
                    current = new URL(new URL(current), location).toString();
                    connection.disconnect();
                    connection = null;
                } else {
                    String length = connection.getHeaderField("Content-Length");
                    if (length != null && length.trim().matches("\\d+")) {
                        size = length.trim();
                    }
                    contentType = connection.getContentType();
                    break;
                }
            }
        } catch (IOException e) {
            Log.e("Redirect error: " + current, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return new String[]{current, size, contentType};
    }

    /**
     * The avatar URL to load, or null to show the placeholder. An image without a file name
     * (".../.jpg") counts as none, and Facebook profile pictures are asked in their large size.
     */
    public static String prepareAvatarUrl(String image) {
        if (TextUtils.isEmpty(image) || image.contains("/.jpg")) {
            return null;
        }
        if (image.contains("graph.facebook.com") && !image.contains("type=")) {
            return image + (image.contains("?") ? "&" : "?") + "type=large";
        }
        return image;
    }

    //endregion

    //region Storage

    /**
     * Free space, in megabytes as the audio file sizes are, on the volume of a folder. A folder
     * not created yet is measured on its nearest existing parent. Returns -1 when unknown.
     */
    public static long remainingLocalStorage(String folder) {
        if (folder == null) {
            return -1;
        }
        File file = new File(folder);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        if (file == null) {
            return -1;
        }
        try {
            StatFs stat = new StatFs(file.getPath());
            return stat.getAvailableBytes() / (1024 * 1024);
        } catch (IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * True when the path names an existing file. An empty file is still valid.
     */
    public static boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.isFile();
    }

    /**
     * Copies the app database to the external storage folder of the app, where it can be read
     * from outside.
     */
    public static void copyDB() {
        File source = new File(ActiveAndroid.getDatabase().getPath());
        File folder = new File(Environment.getExternalStorageDirectory() + UserPreferences.DOWNLOAD_FOLDER_NAME);
        if (!source.exists() || (!folder.exists() && !folder.mkdirs())) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(new File(folder, source.getName()));
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e("Database copy failed", e);
        } finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                Log.e("Database copy failed", e);
            }
        }
    }

    /**
     * Tells the loaders of every audio table that their rows changed.
     */
    public static void notifyAudiableTables(Context context) {
        for (Class<? extends Model> table : AUDIABLE_TABLES) {
            context.getContentResolver().notifyChange(ContentProvider.createUri(table, null), null);
        }
    }

    //endregion

    //region Device and app

    public static boolean isAndroid5() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAndroid6() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    /**
     * The version code of the installed app, or 0 if it can't be read.
     */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * A string meta-data value of the application in the manifest, or null.
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData != null ? info.metaData.getString(name) : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The code the register service expects to activate a user: the MD5 hex digest of the user
     * id.
     */
    public static String generateValidation(long idUser) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(String.valueOf(idUser).getBytes("UTF-8"));
            StringBuilder code = new StringBuilder();
            for (byte b : hash) {
                code.append(String.format(Locale.US, "%02x", b));
            }
            return code.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            return String.valueOf(idUser);
        }
    }

    //endregion

    //region Views

    /**
     * Ignores taps on a list for a moment, so a double tap does not open an item twice.
     */
    public static void disableTemporallyListView(final ListView listView) {
        listView.setEnabled(false);
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.setEnabled(true);
            }
        }, LIST_DISABLED_TIME);
    }

    public static void hideKeyboard(Activity activity, EditText editText) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    //endregion

    //region Tracking

    /**
     * Starts the analytics session of a screen; call it from onStart.
     */
    public static void startTrackServices(Context context, String screenName) {
        Log.d("Track start: " + screenName);
        FlurryAgent.onStartSession(context, Constants.FLURRY_AGENT_API_KEY);
    }

    /**
     * Ends the analytics session of a screen; call it from onStop.
     */
    public static void stopTrackServices(Context context) {
        FlurryAgent.onEndSession(context);
    }

    //endregion
}
