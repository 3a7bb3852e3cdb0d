/*
 * Keeps a named map of cached audio files for the app, downloads missing files and saves or loads
 * those maps through helper services, all coordinated by local broadcasts. A download request
 * marks the item QUEUED, starts FileDownloader and puts the service in the foreground.
 * FileDownloaderReceiver then turns the downloader's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * and ERROR broadcasts into map updates and AudioCache broadcasts. When activeDownloads reaches
 * zero, the service saves any unsaved changes and leaves the foreground. Maps are registered by
 * name in the static cacheMaps before a saver starts, and the saver intent carries only that name.
 * lastChangeTime and lastSaveTime decide whether a save is due.
 */
package com.fenmevia.suraharrahmanmp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Set in onCreate. Every broadcast this service sends and every receiver it registers goes
     * through this manager, so the traffic stays inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * The capacity passed to each AudioCacheMap this service creates (1024), and the value
     * getDefaultCapacity reports.
     */
    private static final int defaultCapacity = 1024;

    /**
     * Attached to every map that becomes current. It turns the map's delete results into DELETED
     * broadcasts on success, or an ERROR broadcast with a localized message naming the path on
     * failure.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(final String key, final String toPath, boolean result) {
            if (result) {
                broadcastDeleted(key, toPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Exists from field initialization, before onCreate runs. onCreate replaces it only when it is
     * null or the EMPTY sentinel, and onDestroy sets it to null.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);
    /**
     * An empty name means no named cache is selected yet. In that state switchCache adopts the
     * requested name with a merge instead of saving first.
     */
    private String currentCacheName = "";
    /**
     * A name whose load waits for the running save. Every saver outcome (saved, cancelled or
     * error) loads it and clears it, and loadCache clears it once that load starts.
     */
    private String pendingLoadName = "";
    /**
     * Name of the save in flight, or "" when none. startSaver ignores a second request for the
     * same name, and the saver receiver acts only on broadcasts whose FILENAME equals it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or "" when none. It plays the same guard role for
     * AudioCacheLoader broadcasts that savingFilename plays for the saver.
     */
    private String loadingFilename;
    /**
     * Stamped on each item status change and after each applied load. hasUnsavedChanges compares
     * it with lastSaveTime: a change at 1000 ms after a save at 900 ms counts as unsaved.
     */
    private long lastChangeTime;
    /**
     * Stamped when the saver reports SAVED for savingFilename. A SAVED at 1200 ms makes the change
     * at 1000 ms count as saved.
     */
    private long lastSaveTime;
    /**
     * One is added per foreground notification posted by requestDownload. Each end of a counted
     * download subtracts one, clamped at zero; at zero the service saves if needed and leaves the
     * foreground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads this service is tracking. It is created lazily and set back to null when
     * the last key is removed, so every reader must check for null first.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused, so later progress updates change this same builder and reuse the
     * same notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are registered once in onCreate, each guarded by a null check, and
     * unregistered in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Optional listener that receives each status change after the local broadcast has been sent;
     * it is skipped when null.
     */
    private AudioCacheApi.StatusListener externalListener;
    /**
     * Attached to every map that becomes current. Each status change marks the map dirty through
     * lastChangeTime and broadcasts STATUS_CHANGE, carrying the status as its enum name and the
     * file key.
     */
    private AudioCacheApi.StatusListener cacheListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String filename, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.STATUS", status.name());
            intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILE", filename);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Every call adds one to the counter, so each call must be matched by exactly one decrement in
     * a receiver. Reusing one notification id lets later PROGRESS updates replace this
     * notification instead of adding new ones.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCapacity() {
        return (defaultCapacity);
    }

    /**
     * The filename must be non-null; an empty name is ignored. With no current name yet, the
     * current map is adopted under the new name with a merge. Otherwise the current map is saved
     * under its old name first. Example: switching from "a" to "b" saves "a", then selects "b"
     * without merging, so b's entries do not absorb a's. When currentCache is null, the save is
     * skipped.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                // if filename matches the current filename, there is nothing to do
                if (filename.equals(currentCacheName)) {
                    return;
                }

                // if the current filename is not defined, then there is no current cache and
                // one must be selected
                if (currentCacheName == null || currentCacheName.length() <= 0) {
                    selectCache(filename, true);
                    return;
                }

                persistCurrentCache();
            }
            selectCache(filename, false);
        }
    }

    /**
     * A process-wide registry shared by every instance of the service. A null cache removes the
     * entry rather than storing it, because ConcurrentHashMap rejects null values. A null or empty
     * name changes nothing.
     */
    public static void putCacheMap(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);

                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name. While a load for that same name is in flight, a repeat
     * call does nothing. The result comes back through AudioCacheLoaderReceiver.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
                // Set before the loader starts, so the loader's broadcasts can be matched against
                // it.
                loadingFilename = filename;
                startService(intent);
                // The waiting load is now running, so it must not be started again after the next
                // save.
                if (filename.equals(pendingLoadName)) {
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        return (filename != null && filename.length() > 0 && cacheMaps != null ?
                cacheMaps.get(filename) : null);
    }

    /**
     * When no map is registered under the name, a new empty map (or, with merge, the current map)
     * is registered and its contents are loaded asynchronously. When the loader reports LOADED for
     * the current name, this method runs again with merge=true and finds the registered map. An
     * existing map always gets this service's hooks, so its status changes and deletes are
     * reported here.
     */
    private void selectCache(String filename, boolean merge) {
        AudioCacheMap nextCache = getCacheMap(filename);
        if (nextCache == null) {
            // Without a merge, a fresh empty map replaces the current one. With a merge, the
            // current map and its entries are kept and registered under the new name.
            if (!merge || currentCache == null) {
                currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);
            }
            currentCache.cacheListener = cacheListener;

            // register the new cache under its name and load its contents asynchronously
            putCacheMap(filename, currentCache);
            loadCache(filename);

        } else {
            // A map taken from the registry may still hold hooks that point to another service
            // instance, so this service's hooks replace them.
            nextCache.deleteCallback = deleteCallback;
            nextCache.cacheListener = cacheListener;
            // Example: the current map holds key X and the registered map holds key Y; after the
            // merge the registered map holds both keys and becomes current.
            if (merge && currentCache != null && nextCache != currentCache) {
                nextCache.merge(currentCache);
            }
            currentCache = nextCache;
        }

        // Set last, so receivers compare incoming broadcasts against the name that was just
        // selected.
        currentCacheName = filename;
    }

    /**
     * Only the filename travels in the intent, so the map is registered under that name before the
     * saver starts. Nothing happens for an empty name, a null map, or a name already being saved.
     * ContextCompat starts the saver as a foreground service on API 26 and later.
     */
    private final void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null) {
            if (!filename.equals(savingFilename)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);

                putCacheMap(filename, audioCache);
                saverIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    // Save the current cache under the given name
    private void saveCache(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Reads the "notfound_" + filename flag from the private "AudioCacheService" preferences. It
     * returns false for a null or empty name. mergeAndDelete uses it to skip names that were
     * already merged or found missing.
     */
    private static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                String fullKey = "notfound_" + filename;
                result = prefs.getBoolean(fullKey, false);
            }
        }
        return (result);
    }

    /**
     * Sets the flag to true and writes it asynchronously with apply(). Nothing in this class
     * clears the flag again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String fullKey = "notfound_" + filename;
                    editor.putBoolean(fullKey, true);
                    editor.apply();
                }
            }
        }
    }

    // look at the AudioCache and determine if the given file is in it and has been downloaded;
    // if it is, broadcast that it is already in the cache.
    // otherwise, start the FileDownloader for the file while a foreground notification is shown.
    // The request can include a PendingIntent that is passed on to the downloader.
    public final boolean requestDownload(String from, boolean overwrite, boolean autoplay,
                                   PendingIntent pendingIntent) {
        // if this file is already pending, then do nothing
        if (isPending(from)) {
            // An already pending key counts as accepted. Returning here posts no second
            // notification, which keeps activeDownloads balanced.
            return (true);
        }

        if (currentCache != null && from != null && from.length() > 0) {
            // A key recorded as cached whose file no longer exists falls through and is downloaded
            // again.
            if (!overwrite && currentCache.isCached(from)) {
                String cachePath = currentCache.getPath(from);
                File cachedFile = new File(cachePath);
                if (cachedFile.exists()) {
                    // Update the state in the cache to READY
                    currentCache.setStatus(from, CacheItem.Status.READY);
                    broadcastAlreadyInCache(from, cachePath);
                    return (true);
                }
            }

            // With caching disabled, the method returns false and leaves the item's status
            // unchanged.
            if (CachePreferences.isCachingEnabled()) {
                // QUEUED fires cacheListener, which marks the map as changed.
                currentCache.setStatus(from, CacheItem.Status.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                // Creates the cache directory if it is missing; the result is not checked.
                cacheDir.mkdirs();

                // The path is stored before the intent is built, because TO_PATH below reads it
                // back from the map.
                String toPath = currentCache.createPath(from);
                currentCache.setPath(from, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", from);
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH", currentCache.getPath(from));
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell whether a later broadcast belongs to the
                // current cache.
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The overwrite argument only skips the cached-file check above; the downloader
                // receives false here.
                downloadIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.fenmevia.suraharrahmanmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Adds one to activeDownloads and enters the foreground as the downloader starts.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Marked after the downloader starts, so a later request for this key returns
                // early at the pending check.
                markPending(from);

                // We just accepted the request if it started the downloader
                return (true);
            }
        }

        // Reached when there is no current map, when from is null or empty, or when caching is
        // disabled.
        return (false);
    }

    /**
     * Created lazily on the "audio_cache" channel, which onCreate creates on API 26 and later. The
     * builder is shared, so content text and progress set by one caller stay until the next caller
     * changes them.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context,
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return (notificationBuilder);
    }

    /**
     * Carries the source key as FROM_URI and the local file as TO_PATH. The same broadcast is sent
     * by the downloader receiver and by the updater receiver.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", key);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent instead of starting a download when the file is already on disk and overwrite is false.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", key);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called both when a request starts and when DOWNLOADING arrives. Adding a key twice has no
     * effect, because this is a set.
     */
    private void markPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Reports a cancelled save or load of a cache file, identified by FILENAME, unlike downloads,
     * which are identified by FROM_URI.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished load, or a finished merge of an older cache file.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError, so listeners tell the two apart by whether
     * ERROR_MESSAGE is present.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called from the map's delete callback and from removeCachedFile after a successful file
     * delete.
     */
    final void broadcastDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(
                "com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", key);
        intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This and the accessors below forward to the current map. When currentCache is null, as after
     * onDestroy, they do nothing or return "", false or CacheItem.empty().
     */
    public final void setProgress(String key, int percent) {
        if (currentCache != null) {
            currentCache.setProgress(key, percent);
        }
    }

    public final void setProgressState(String key, int percent, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, percent, status);
        }
    }

    public final void setItemState(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setDownloaded(String key, boolean downloaded) {
        if (currentCache != null) {
            currentCache.setDownloaded(key, downloaded);
        }
    }

    public final String getItemName(String key) {
        if (currentCache != null) {
            return (currentCache.getName(key));
        }

        return "";
    }

    public final boolean hasItem(String key) {
        if (currentCache != null) {
            return (currentCache.hasItem(key));
        }

        return (false);
    }

    public final String getCachePath(String key) {
        if (currentCache != null) {
            return (currentCache.getPath(key));
        }

        return "";
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return (currentCache.getDirectory());
        }

        return "";
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return (currentCache.isCached(key));
        }

        return (false);
    }

    public final CacheItem getCacheItem(String key) {
        if (currentCache != null) {
            return (currentCache.getItem(key));
        }

        return (CacheItem.empty());
    }

    /**
     * False when the set is null, which is how it is represented when empty.
     */
    final boolean isPending(String key) {
         return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    public final boolean download(String from) {
        return (requestDownload(from, false, false, null));
    }

    /**
     * Items in any status other than QUEUED or DOWNLOADING are ignored without notice. The
     * downloader reports the outcome back with a CANCELLED broadcast, which FileDownloaderReceiver
     * handles.
     */
    public final void cancelDownload(String from) {
        // only queued or running downloads can be cancelled
        if (currentCache != null && from != null && from.length() > 0) {
            CacheItem.Status status = currentCache.getStatus(from);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent intent = new Intent("com.fenmevia.suraharrahmanmp3.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", from);
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUDIO_CACHE_FILENAME", currentCacheName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever caching is enabled and the key is cached, even when the path is empty
     * or the delete later fails. A missing file only has its entry reset, with no broadcast. An
     * existing file is deleted by FileDeleteTask, and the listener updates the map and broadcasts
     * the result.
     */
    public final boolean removeCachedFile(final String filename) {
        if (currentCache != null && filename != null &&  filename.length() > 0
                && CachePreferences.isCachingEnabled() && currentCache.isCached(filename)) {
            // if the file name matches an item in the cache, then delete
            final String path = currentCache.getPath(filename);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The map is kept here, so the callback marks it even after onDestroy cleared
                    // currentCache.
                    final AudioCacheMap cache = currentCache;
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onComplete(boolean status) {
                            if (status) {
                                // Mark the entry as deleted in the cache before broadcasting
                                cache.setDownloaded(filename, false);
                                cache.setStatus(filename, CacheItem.Status.READY);

                                broadcastDeleted(filename, path);

                            } else {
                                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    fileDeleteTask.execute(path);
                } else {
                    currentCache.setDownloaded(filename, false);
                    currentCache.setStatus(filename, CacheItem.Status.READY);
                    // no need to send a message if the file is already deleted
                }
            }
            return (true);
        }
        return (false);
    }

    /**
     * Static, so registered maps outlive any single service instance and are shared with anything
     * that looks them up by name. It is created lazily by putCacheMap.
     */
    static private Map<String, AudioCacheMap> cacheMaps;

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder built around this instance and call the public methods
        // directly.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance "audio_cache" channel (hidden on the lock screen, no badge,
     * lights or vibration) before any download notification is posted. It then makes sure a map
     * exists with this service's listener, and registers one receiver for each helper's set of
     * broadcast actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is replaced rather than used, since hooks are attached to the current
        // map right after this.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCapacity, deleteCallback);
        }
        currentCache.cacheListener = cacheListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(
                    "com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(
                    "com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Registration starts with no save in flight; the load filename is reset the same
                // way below.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(
                    "com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(
                    "com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }

    }

    /**
     * Receivers are unregistered first. The save check runs while currentCache is still set,
     * because saveIfChanged reads it. The hooks are then detached, since the map stays in the
     * static registry after this instance is gone.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the cache if it has changed since the last save
        saveIfChanged();

        if (currentCache != null) {
            currentCache.cacheListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, for clients that bind again
        // later.
        return (true);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * The intent must be non-null and carry an action. START and SET_ITEM only start the service
     * and change nothing. SAVE_CACHE and LOAD_CACHE fall back to the current cache name when no
     * FILENAME is given, while DOWNLOAD and DELETE forward their extras to requestDownload and
     * removeCachedFile.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // always return START_NOT_STICKY, so the system does not recreate this started
        // service after destroying it.

        String action = intent.getAction();
        if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.START")) {

        } else if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.SAVE_CACHE")) {
            // default to the current cache name, but allow the calling intent to specify
            // a different filename
            String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0) {
                filename = currentCacheName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.fenmevia.suraharrahmanmp3.extra.ONLY_IF_CHANGED", false);
            // Example: with ONLY_IF_CHANGED true, a change at 1000 ms and a last save at 1200 ms,
            // no save starts; with ONLY_IF_CHANGED false, the cache is saved regardless.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }

        } else if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.LOAD_CACHE")) {
            // default to the current cache name, but allow the calling intent to specify
            // a different filename
            String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentCacheName != null &&
                    currentCacheName.length() > 0) {
                filename = currentCacheName;
            }
            loadCache(filename);

        } else if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.DOWNLOAD")) {
            requestDownload(intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI"),
                    intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT"));

        } else if (action.equals("com.fenmevia.suraharrahmanmp3.AudioCache.action.DELETE")) {
            removeCachedFile(intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * startSaver ignores an empty name, so a cache that was never named is not saved here.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheName, currentCache);
        }
    }

    private void persistCurrentCache() {
        // Put an identifier for this cache in the map and then save
        // it to a name that matches the identifier.
        putCacheMap(currentCacheName, currentCache);

        saveCache(currentCacheName);
    }

    /**
     * Every branch acts only when FILENAME equals savingFilename, so replies for other names are
     * dropped. Each outcome clears savingFilename and then starts any load that was waiting for
     * this save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the reply arrives, not when the saver started writing.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        loadCache(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * The filename must be non-null. Names flagged as not found and the current name are skipped.
     * The loader receives MERGE_AND_DELETE, and AudioCacheLoaderReceiver handles the result. This
     * load is not recorded in loadingFilename.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0 && !isMarkedNotFound(this, filename)) {
            if (!filename.equals(currentCacheName)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME", filename);
                loaderIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    /**
     * Handles loader replies in two modes, selected by MERGE_AND_DELETE. A merge-and-delete reply
     * folds an older cache file into the current cache. A normal reply applies a load of the
     * current cache name and is matched by name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // Example: with "main" current and "old" loaded, the old map absorbs
                        // main's entries and becomes current under "main". Then old's file is
                        // deleted, the "notfound_old" flag is set and the "old" registry entry is
                        // dropped.
                        if (filename.length() > 0 && !filename.equals(currentCacheName)) {
                            AudioCacheMap cache = getCacheMap(filename);
                            if (cache != null) {
                                cache.deleteCallback = deleteCallback;
                                cache.cacheListener = cacheListener;
                                // The merged map replaces the current one; entries already merged
                                // in are not copied again.
                                if (cache != currentCache && currentCache != null) {
                                    cache.merge(currentCache);
                                }
                                currentCache = cache;
                                putCacheMap(currentCacheName, currentCache);

                                // The old cache file lives in the app's private files directory,
                                // which is where getFileStreamPath resolves names.
                                File oldFile = getFileStreamPath(filename);
                                String oldPath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onComplete(boolean status) {
                                        }
                                    });
                                    fileDeleteTask.execute(oldPath);
                                }
                                // Flagged even before the delete finishes, so mergeAndDelete never
                                // starts a second merge for this name.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // The merged content exists only in memory, so the change stamp makes
                            // the next save check write it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A LOADED reply for any name other than the current one is ignored here.
                        // The merge in selectCache keeps entries added while the load was running.
                        if (filename.equals(currentCacheName)) {
                            selectCache(filename, true);
                            if (filename.equals(pendingLoadName)) {
                                pendingLoadName = "";
                            }
                            // The merged map can differ from the file that was just read, so it is
                            // marked as changed.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE", false);
                // A missing file in merge mode is flagged, so later mergeAndDelete calls skip it.
                // A missing file in a normal load is reported as an error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.fenmevia.suraharrahmanmp3.extra.MERGE_AND_DELETE", false);
                // An error in merge mode sets no flag, so a later mergeAndDelete call for the same
                // name tries again.
                if (mergeAndDelete) {
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that belonged to a
     * non-current cache. A key the downloader receiver has already removed from the pending set
     * gets only the DOWNLOADED broadcast, so activeDownloads is decremented only once per
     * download.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.PATH");
                    // The autoplay PendingIntent arrives in the updater's extras, which were
                    // copied from the downloader's broadcast.
                    if (intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", false)) {
                        PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(
                                "com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplayIntent != null) {
                            try {
                                pendingAutoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // the autoplay intent is no longer valid
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        // At zero the last tracked download has ended, so changes are saved and
                        // the foreground notification is removed.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * isCurrent is true when the broadcast names the current cache. For other caches, the current
     * map is updated only when it already holds the key. A DOWNLOADED for another cache is also
     * passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent;
            if (filename != null && filename.equals(currentCacheName)) {
                isCurrent = true;
            } else {
                isCurrent = false;
            }

            String key;
            if ("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI");
                // Re-adding the key to the pending set is harmless when it is already there, and
                // it restores tracking when the request came from elsewhere.
                if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
                    String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH");
                    currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
                    markPending(key);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || currentCache.hasItem(key)) {
                        String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH");
                        currentCache.setDownloaded(key, true);
                        currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY", false)) {
                            PendingIntent pendingAutoplayIntent = intent.getParcelableExtra(
                                    "com.fenmevia.suraharrahmanmp3.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplayIntent != null) {
                                try {
                                    pendingAutoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // the autoplay intent is no longer valid
                                }
                            }
                        }

                        // Computed before the key is removed, because the removal makes isPending
                        // return false. For the current cache, the counter is decremented even
                        // when the key was not pending.
                        boolean inPendingSet =  (isCurrent || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        if (inPendingSet) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrent) {
                        // the download belongs to another cache, so let the updater record it there
                        String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH");
                        if (!(filename == null || filename.isEmpty() || key == null || key.isEmpty() ||
                                path == null || path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.fenmevia.suraharrahmanmp3.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All of the downloader's extras, including AUTOPLAY and
                                // AUTOPLAY_INTENT, are copied, and then the cache name, key and
                                // path are set explicitly.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.KEY", key);
                            updaterIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.PATH", path);
                            // Started as a foreground service on API 26 and later; its SAVED,
                            // CANCELLED or ERROR reply arrives in AudioCacheUpdaterReceiver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            if ("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
                    long progressBytes = intent.getLongExtra("com.fenmevia.suraharrahmanmp3.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.fenmevia.suraharrahmanmp3.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.TO_PATH");
                    // Only the last path component is shown. Example: "/files/cache/abc.mp3"
                    // becomes "abc.mp3". A backslash is searched only when no '/' is found, and a
                    // path with neither separator is shown whole.
                    String filePart = "";
                    if (path != null) {
                        // show only the last path component
                        int startIndex = path.lastIndexOf('/');
                        if (startIndex < 0) {
                            startIndex = path.lastIndexOf('\\');
                        }
                        if (startIndex >= 0) {
                            filePart = path.substring(startIndex + 1);
                        } else {
                            filePart = path;
                        }
                    }

                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder
                            .setContentText(
                                    filePart)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting with the foreground notification's id replaces that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
                    currentCache.setStatus(key, CacheItem.Status.CANCELLED);
                    // For the current cache, the counter is decremented even when the key was not
                    // pending, just as in the DOWNLOADED branch.
                    boolean inPendingSet = (isCurrent || isPending(key));
                    if (inPendingSet) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.fenmevia.suraharrahmanmp3.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrent || currentCache.hasItem(key))) {
                    currentCache.setStatus(key, CacheItem.Status.ERROR);
                    // A non-empty detail is sent in the FILE extra of the ERROR broadcast; without
                    // detail, broadcastError sends an empty FILE.
                    String errorDetail = intent.getStringExtra("com.fenmevia.suraharrahmanmp3.extra.ERROR_MESSAGE");
                    if (errorDetail != null && errorDetail.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenmevia.suraharrahmanmp3.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenmevia.suraharrahmanmp3.extra.FILE", errorDetail);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // As with CANCELLED, only items counted for the current cache or tracked as
                    // pending lower activeDownloads, and the last one saves changes and leaves the
                    // foreground.
                    boolean inPendingSet =  (isCurrent || isPending(key));
                    if (inPendingSet) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
