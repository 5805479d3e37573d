package bruker.bio.apps.ml.utils;

import bruker.bio.apps.ml.api.MLException;

import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Versatile logging utility class.
 * Writes log entries to a file, each prefixed with the milliseconds elapsed since activation.
 * Access to the file is not synchronized; if multiple parallel log calls are made, their order may be affected.
 */
public class MLLogger {

    public static final String LOGGER_ERROR_MSG = "msg.loggerError";

    /**
     * A single shared instance is created eagerly. Every caller writes to the same file.
     */
    private static final MLLogger instance = new MLLogger();
    private FileWriter fw = null;
    private long t0;

    private MLLogger() {
    }

    public static MLLogger getLogger() {
        return instance;
    }

    /**
     * Closes a file still open, resets the time origin and truncates the file (append is false).
     */
    public void activate(String fileName) {
        deactivate();
        t0 = System.currentTimeMillis();
        try {
            fw = new FileWriter(fileName, false);
            DateFormat dfmt = new SimpleDateFormat("'t0 = ' dd.MM.yy hh:mm:ss'\n'");
            fw.write(dfmt.format(new Date()));
        } catch ( IOException e ) {
            throw new MLException(MLResources.msg(LOGGER_ERROR_MSG));
        }
    }

    public void deactivate() {
        if (fw != null) {
            try {
                fw.close();
            } catch (IOException e) {
                throw new MLException(MLResources.msg(LOGGER_ERROR_MSG));
            }
            // Clearing the writer makes later log calls no-ops and makes repeated deactivate calls
            // harmless.
            fw = null;
        }
    }

    public void log(String format, Object... args) {
        // Does nothing until activate has succeeded.
        if (fw != null) {
            try {
                long dt = System.currentTimeMillis() - t0;
                String msg = String.format(format, args);
                fw.write(String.format("(+%6d ms) > %s %n", dt, msg));
                // Flushes after every entry so the log stays complete up to the last call.
                fw.flush();
            } catch (IOException e) {
                throw new MLException(MLResources.msg(LOGGER_ERROR_MSG));
            }
        }
    }
}
