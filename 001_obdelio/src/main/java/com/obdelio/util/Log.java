package com.obdelio.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named log. Each log keeps its most recent records in memory and also hands them to a
 * {@link Recorder} when a {@link RecorderFactory} has been set.
 */
public final class Log
{
    /**
     * Importance of a record, from the most to the least important.
     */
    public enum Level
    {
        ERROR,
        WARNING,
        INFO,
        VERBOSE,
        DEBUG
    }

    /**
     * Receives the records of one log.
     */
    public interface Recorder
    {
        void record(Level level, String message);
    }

    /**
     * Creates the recorder of each log.
     */
    public interface RecorderFactory
    {
        Recorder createRecorder(String logName);
    }

    /**
     * A record kept in memory.
     */
    public static final class Record
    {
        public final long time;
        public final Level level;
        public final String message;

        public Record(long time, Level level, String message)
        {
            this.time = time;
            this.level = level;
            this.message = message;
        }
    }

    /**
     * Number of records kept in memory by each log.
     */
    public static final int CAPACITY = 1000;

    private static final HashMap<String,Log> logs = new HashMap<String,Log>();
    private static RecorderFactory recorderFactory;

    public final String name;
    private final ArrayList<Record> records = new ArrayList<Record>();
    private Recorder recorder;

    private Log(String name)
    {
        this.name = name;
    }

    /**
     * Sets the factory of the recorders of the logs created from now on; null for none.
     */
    public static synchronized void setRecorderFactory(RecorderFactory factory)
    {
        recorderFactory = factory;
    }

    /**
     * Returns the log called name, creating it the first time.
     */
    public static synchronized Log getLog(String name)
    {
        Log log = logs.get(name);
        if (log == null) {
            log = new Log(name);
            if (recorderFactory != null) {
                log.recorder = recorderFactory.createRecorder(name);
            }
            logs.put(name, log);
        }
        return log;
    }

    /**
     * Adds a record.
     */
    public void log(Level level, String message)
    {
        synchronized (records) {
            if (records.size() >= CAPACITY) {
                records.remove(0);
            }
            records.add(new Record(System.currentTimeMillis(), level, message));
        }
        if (recorder != null) {
            recorder.record(level, message);
        }
    }

    public void error(String message)
    {
        log(Level.ERROR, message);
    }

    public void warning(String message)
    {
        log(Level.WARNING, message);
    }

    public void info(String message)
    {
        log(Level.INFO, message);
    }

    public void debug(String message)
    {
        log(Level.DEBUG, message);
    }

    /**
     * Returns a copy of the records kept in memory, the oldest first.
     */
    public Record[] getRecords()
    {
        synchronized (records) {
            return records.toArray(new Record[records.size()]);
        }
    }

    /**
     * Discards the records kept in memory.
     */
    public void clear()
    {
        synchronized (records) {
            records.clear();
        }
    }
}
