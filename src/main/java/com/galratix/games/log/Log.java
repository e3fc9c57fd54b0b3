/*
 * Sends text printed to two PrintStreams to the Android log: debug() at debug level and err() at
 * error level, with one log call per complete line. Autoflush makes each println call flush. Each
 * flush logs every line ended by a newline and keeps the unfinished tail buffered for the next
 * one.
 */
package com.galratix.games.log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * SDKのログ. 1行ずつ android.util.Log に出力します.
 */
public final class Log {

    private static final String TAG = "DmmGamesSdk";
    private static final PrintStream DEBUG = new PrintStream(new LineOutput(false), true);
    private static final PrintStream ERR = new PrintStream(new LineOutput(true), true);

    private Log() {
    }

    public static PrintStream debug() {
        return DEBUG;
    }

    public static PrintStream err() {
        return ERR;
    }

    private static final class LineOutput extends ByteArrayOutputStream {
        private final boolean error;

        LineOutput(boolean error) {
            this.error = error;
        }

        /**
         * Synchronized so that a concurrent write or flush cannot change the buffer between
         * reading it and resetting it.
         */
        @Override
        public synchronized void flush() {
            String text = new String(toByteArray(), StandardCharsets.UTF_8);
            int end = text.lastIndexOf('\n');
            if (end < 0) {
                return;
            }
            for (String line : text.substring(0, end).split("\n")) {
                if (error) {
                    android.util.Log.e(TAG, line);
                } else {
                    android.util.Log.d(TAG, line);
                }
            }
            // The reset and rewrite keep only the text after the last newline. For "a\nb\nc",
            // lines a and b are logged and c stays buffered.
            reset();
            write(text.substring(end + 1).getBytes(StandardCharsets.UTF_8), 0, text.length() - end - 1);
        }
    }
}
