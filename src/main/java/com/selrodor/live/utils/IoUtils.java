/*
 * File and stream helpers for the app's files directory, assets and downloads. readFileAsString
 * and downloadFile coordinate through per-path read-write locks held in a shared map. getLock
 * creates or fetches the lock for a path, the caller locks and unlocks it, and then releaseLock
 * drops the map entry if no thread is waiting. writeStringToFile takes no lock. Failures are
 * logged and reported as a false or null result rather than thrown.
 */
package com.selrodor.live.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IoUtils {

    /**
     * Keyed by File.getPath, so two File objects share a lock only when their path strings are
     * equal.
     */
    private static final Map<String, ReadWriteLock> locks = new ConcurrentHashMap<>(0);

    public static boolean writeStringToFile(Context context, String payload, String localPath) {
        boolean success = true;
        FileWriter out = null;
        try {
            // The path is relative to the app's files directory. FileWriter replaces any existing
            // content.
            out = new FileWriter(context.getFilesDir().getPath() + "/" + localPath);
            out.write(payload);
            out.flush();
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to write string to file: " + localPath, e);
            success = false;
        } finally {
            IoUtils.closeQuietly(out);
        }
        return success;
    }

    public static String readFileAsString(Context context, String localPath) {
        String result = null;
        File file = new File(context.getFilesDir().getPath() + "/" + localPath);
        if (!file.exists()) {
            return null;
        }
        // The lock is fetched before the try so the finally block can unlock it and release the
        // map entry.
        ReadWriteLock lock = getLock(file);
        FileInputStream in = null;
        try {
            lock.readLock().lock();
            in = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            // a zero-length buffer would never reach the end of the stream
            byte[] bytes = new byte[Math.max(in.available(), 1024)];
            int len;
            while ((len = in.read(bytes)) != -1) {
                sb.append(new String(bytes, 0, len));
            }
            result = sb.toString();
        } catch (IOException e) {
            Log.e("IoUtils", "Error in Reading: "
                    + e.getLocalizedMessage());
        } finally {
            IoUtils.closeQuietly(in);
            // Unlocking comes before releaseLock. A thread still queued for this lock keeps the
            // map entry alive, so it and later callers share the same lock.
            lock.readLock().unlock();
            releaseLock(file);
        }
        return result;
    }

    public static String readAssetAsString(Context context, String filePath) {
        String result = null;
        AssetManager assetManager = context.getResources().getAssets();
        InputStream inputStream;
        BufferedReader in = null;
        try {
            inputStream = assetManager.open(filePath);
            in = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine strips line terminators, so a two-line asset "a\nb" comes back as "ab".
            while ((line = in.readLine()) != null) {
                sb.append(line);
            }
            result = sb.toString();
        } catch (IOException e) {
            Log.e("IoUtils", "Error in Reading: " + e.getLocalizedMessage());
        } finally {
            IoUtils.closeQuietly(in);
        }
        return result;
    }

    public static boolean downloadFile(final String url, final File file) {
        // An existing file counts as done; a download that fails deletes what it wrote.
        if (file.exists()) {
            return true;
        }
        boolean success = true;
        // Downloads of the same path string serialize on the write lock and also exclude
        // readFileAsString readers of that path.
        ReadWriteLock lock = getLock(file);
        FileOutputStream fos = null;
        BufferedInputStream in = null;
        try {
            lock.writeLock().lock();
            // Another download of the same file may have finished while this one waited.
            if (file.exists()) {
                return true;
            }
            in = new BufferedInputStream(new URL(url).openStream());
            fos = new FileOutputStream(file);
            // Copies in 1024-byte chunks, writing exactly the number of bytes each read returned.
            byte dataBuffer[] = new byte[1024];
            int bytesRead;
            while ((bytesRead = in.read(dataBuffer, 0, 1024)) != -1) {
                fos.write(dataBuffer, 0, bytesRead);
            }
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to download MP3: " + url, e);
            success = false;
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(fos);
            // The partial file is deleted while the write lock is still held. A download of the
            // same path waiting on the lock then finds no file and fetches again.
            if (!success) {
                file.delete();
            }
            lock.writeLock().unlock();
            releaseLock(file);
        }
        return success;
    }

    /**
     * Synchronized together with releaseLock, so an entry cannot be removed between the
     * containsKey check and the get. Threads asking for the same path get the same lock object
     * while the entry exists.
     */
    private static synchronized ReadWriteLock getLock(File file) {
        String path = file.getPath();
        if (!locks.containsKey(path)) {
            locks.put(path, new ReentrantReadWriteLock());
        }
        return locks.get(path);
    }

    /**
     * A path with no entry is ignored. An entry is removed only when hasQueuedThreads reports that
     * no thread waits for the lock.
     */
    private static synchronized void releaseLock(File file) {
        String path = file.getPath();
        if (!locks.containsKey(path)) {
            return;
        }
        ReentrantReadWriteLock lock = (ReentrantReadWriteLock) locks.get(path);
        if (lock == null) {
            return;
        }
        if (!lock.hasQueuedThreads()) {
            locks.remove(path);
        }
    }

    /**
     * Decodes as UTF-8 and closes the given stream in the finally block, even when reading fails.
     * Lines are joined without their terminators.
     */
    public static String readStreamAsString(InputStream inputStream) {
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            StringBuilder stringBuilder = new StringBuilder();

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (IOException ex) {
            Log.w("IoUtils", "Fail to read string", ex);
            return null;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Ignores null and swallows an IOException from close, so callers can use it in finally blocks
     * without a nested try.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
