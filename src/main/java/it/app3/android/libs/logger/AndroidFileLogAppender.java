/*
 * Appends timestamped log lines to a file, optionally capped by line count. Each log call formats
 * one line, and append writes it in append mode and tracks the total in linesCount. When a cap is
 * set and reached, the oldest lines are cut through a temporary file and the count is re-read from
 * disk. OverWrite mode deletes any existing file at construction, while Append mode counts its
 * existing lines.
 */
package it.app3.android.libs.logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AndroidFileLogAppender implements ILogAppender {

    /**
     * With this as maxLines, append never trims the file.
     */
    public static final int INFINITE_MAX_LINES = -1;
    public static final int DEFAULT_MAX_LINES = 2000;
    /**
     * Number of oldest lines dropped each time the cap is reached, so the file shrinks in steps
     * rather than on every write.
     */
    public static final int LINES_BUFFER_SIZE = 20;
    
    protected final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
    protected final String fileName;
    protected final int maxLines;
    protected final WriteMode writeMode;
    /**
     * In-memory line count; append relies on it matching the file to decide when to trim.
     */
    protected int linesCount = 0;
    protected String path;

    public enum WriteMode {
        Append,
        OverWrite
    }

    /**
     * Unlike the other constructors, this one doesn't count existing lines, so linesCount starts
     * at zero; with no cap, the count isn't used for trimming.
     */
    public AndroidFileLogAppender(String fileName, String path) {
        this.fileName = fileName;
        this.writeMode = WriteMode.Append;
        this.maxLines = INFINITE_MAX_LINES;
        this.path = path;
    }

    public AndroidFileLogAppender(String fileName, String path, WriteMode writeMode) {
        this(fileName, path, writeMode, INFINITE_MAX_LINES);
    }

    public AndroidFileLogAppender(String fileName, String path, WriteMode writeMode, int maxLines) {
        this.fileName = fileName;
        this.writeMode = writeMode;
        this.maxLines = maxLines;
        this.path = path;
        File file = new File(this.path, this.fileName);
        if (writeMode.equals(WriteMode.OverWrite)) {
            if (file.exists())
                file.delete();
        } else {
            if (file.exists()) {
                countLines(file);
            }
        }
    }

    public WriteMode getWriteMode() {
        return writeMode;
    }

    public int getLinesCount() {
        return linesCount;
    }

    public String getPath() {
        return this.path;
    }

    /**
     * Later appends, deletes and trims use the new directory; linesCount is not recounted for it.
     */
    public void setPath(String path) {
        this.path = path;
    }
    
    /**
     * Delete log file.
     */
    public void delete() {
        File file = new File(this.path, this.fileName);
        if (file.exists())
            file.delete();
    }

    @Override
    public void log(int level, String tag, String msg) {
        String ts = dateFormat.format(getCurrentDate());
        append(ts + " " + getLevelTag(level) + "/" + tag + ": " + msg);
    }

    protected Date getCurrentDate() {
        return new Date();
    }
    
    /**
     * A level outside the five constants yields null, which the concatenation in log writes as the
     * text null.
     */
    protected String getLevelTag(int level) {
        String levelTag = null;

        switch (level) {
            case Log.TRACE:
                levelTag = "T";
                break;

            case Log.DEBUG:
                levelTag = "D";
                break;

            case Log.INFORMATION:
                levelTag = "I";
                break;

            case Log.WARNING:
                levelTag = "W";
                break;

            case Log.ERROR:
                levelTag = "E";
                break;
        }

        return levelTag;
    }

    protected void append(String line) {
        File file = new File(this.path, this.fileName);

        // Example with maxLines 2000: at 2000 lines the first 20 are removed, countLines gives
        // 1980, and this write makes 1981.
        if (file.exists() && this.maxLines != INFINITE_MAX_LINES
                && linesCount >= this.maxLines) {
            try {
                removeLines(file, LINES_BUFFER_SIZE);
                countLines(file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // A file removed outside this code or by delete is recreated, and the count restarts
            // at zero.
            if (!file.exists()) {
                file.createNewFile();
                this.linesCount = 0;
            }

            OutputStream os = new FileOutputStream(file, true);
            // Uses the platform default charset; the stream is opened and closed for each line, so
            // each line is written out before append returns.
            os.write((line + "\n").getBytes());
            os.close();

            linesCount++;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    protected void countLines(File file) {
        try {
            LineNumberReader lineNumberReader = new LineNumberReader(new FileReader(
                    file));
            // Skipping to the end makes the reader count every line terminator it passes; on
            // failure, linesCount keeps its previous value.
            lineNumberReader.skip(Long.MAX_VALUE);
            linesCount = lineNumberReader.getLineNumber();
            lineNumberReader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    protected void removeLines(File file, int linesCount) throws IOException {
        File tempFile = new File(file.getAbsolutePath() + ".tmp");
        BufferedReader br = new BufferedReader(new FileReader(file));
        PrintWriter pw = new PrintWriter(new FileWriter(tempFile));
        
        // Reads past the first LINES_BUFFER_SIZE lines; the loop breaks right after the twentieth
        // read, and only the remainder is copied.
        int count = 0;
        while(br.readLine() != null) {
            count ++;
            if (count >= LINES_BUFFER_SIZE)
                break;
        }
        
        String line = "";
        while ((line = br.readLine()) != null) {
            pw.println(line);
            pw.flush();
        }
        
        pw.close();
        br.close();
        
        // The remaining lines replace the original by deleting it and renaming the temporary file
        // in its place.
        file.delete();
        tempFile.renameTo(file);
    }
}
