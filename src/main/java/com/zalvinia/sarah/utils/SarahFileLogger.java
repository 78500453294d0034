/*
 * Sends each log call to logcat at once on the calling thread, and to a daily text file later on a
 * single background thread. All per-level methods funnel into write, which stamps the time on the
 * caller and queues the file write. The writer thread then asks getWriter for that day's file;
 * getWriter rolls over to a new file when the day changes and prunes old ones. The open writer,
 * the current day and both date formats are touched only by that one thread.
 */
package com.zalvinia.sarah.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Logger for SarahLog: every line goes to logcat and to one file per day in the logs directory
 * (sarah_yyyy-MM-dd.log, so the names sort by date as LogsFragment lists them). Only the newest
 * MAX_FILES files are kept. Files are written on a background thread.
 */
public class SarahFileLogger implements SarahLog.SarahLogger {

    private static final String PREFIX = "sarah_";
    private static final String SUFFIX = ".log";
    private static final int MAX_FILES = 7;

    private final File dir;
    /**
     * A single thread keeps file writes in call order; marking it as a daemon means it cannot keep
     * the process alive by itself.
     */
    private final ExecutorService writerThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "SarahFileLogger");
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * SimpleDateFormat keeps internal state, so these two are used only inside tasks that run on
     * the single writer thread.
     */
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private String currentDay;
    private Writer writer;

    public SarahFileLogger(File dir) {
        this.dir = dir;
    }

    @Override
    public void d(String TAG, String msg) {
        // String.valueOf turns a null message into the text "null" for logcat. The file line gets
        // the same text through string concatenation.
        Log.d(TAG, String.valueOf(msg));
        write("D", TAG, msg, null);
    }

    @Override
    public void e(String TAG, String msg) {
        Log.e(TAG, String.valueOf(msg));
        write("E", TAG, msg, null);
    }

    @Override
    public void e(String TAG, String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
        write("E", TAG, msg, tr);
    }

    @Override
    public void i(String TAG, String msg) {
        Log.i(TAG, String.valueOf(msg));
        write("I", TAG, msg, null);
    }

    @Override
    public void w(String TAG, String msg) {
        Log.w(TAG, String.valueOf(msg));
        write("W", TAG, msg, null);
    }

    @Override
    public void w(String TAG, String msg, Throwable tr) {
        Log.w(TAG, String.valueOf(msg), tr);
        write("W", TAG, msg, tr);
    }

    private void write(final String level, final String tag, final String msg, final Throwable tr) {
        // The time is taken when the call is made, not when the queued task runs. File lines
        // therefore carry the caller's time, and that time also picks the day's file.
        final Date now = new Date();
        writerThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Writer out = getWriter(dayFormat.format(now));
                    out.write(timeFormat.format(now) + " " + level + "/" + tag + ": " + msg + "\n");
                    if (tr != null) {
                        // The stack trace is written through a PrintWriter over the same file
                        // writer and flushed into it before out itself is flushed.
                        PrintWriter pw = new PrintWriter(out);
                        tr.printStackTrace(pw);
                        pw.flush();
                    }
                    out.flush();
                } catch (IOException e) {
                    Log.w("SarahFileLogger", "cannot write log file", e);
                }
            }
        });
    }

    /** The writer for the given day's file; a new day closes the old file and removes old ones. */
    private Writer getWriter(String day) throws IOException {
        // A file is opened lazily on the first line, and again whenever the day string differs
        // from the one the current file was opened for.
        if (writer == null || !day.equals(currentDay)) {
            if (writer != null) {
                writer.close();
                writer = null;
            }
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("cannot create " + dir);
            }
            // Append mode keeps the lines already written to that day's file, for example before
            // the app restarts.
            writer = new FileWriter(new File(dir, PREFIX + day + SUFFIX), true);
            currentDay = day;
            // Pruning runs after the new file exists, so the new file counts among the ones kept.
            deleteOldFiles();
        }
        return writer;
    }

    private void deleteOldFiles() {
        String[] names = dir.list();
        // The count covers every entry in dir, but only names with the log prefix and suffix are
        // ever deleted. With names of the form sarah_yyyy-MM-dd.log, a plain sort puts the oldest
        // first. With nine log files, the first two are deleted and seven are kept.
        if (names == null || names.length <= MAX_FILES) {
            return;
        }
        Arrays.sort(names);
        for (int i = 0; i < names.length - MAX_FILES; i++) {
            if (names[i].startsWith(PREFIX) && names[i].endsWith(SUFFIX)) {
                new File(dir, names[i]).delete();
            }
        }
    }
}
