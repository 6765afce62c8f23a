/*
 * Appends UTF-8 lines to a file and, once a set number of lines is reached, renames it to the next
 * numbered copy (path.1, path.2 and so on) and starts a fresh file at the same path. The
 * constructor opens the file in append mode and, in MODE_COUNT, seeds the line count from the
 * lines already there. setMaxLines must be called before writeLine, and close releases the stream.
 * RotatedFileFilter finds the existing numbered copies so that the next number follows the highest
 * one.
 */
package com.calnera.api.stat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class RotatingLogFile  {

    public final static int MODE_WRITE = 1;
    public final static int MODE_COUNT = 2;
    public final static int MODE_RESET = 3;

    private String path ;
    /**
     * Package-visible so RotatedFileFilter can match against its name; it is replaced by a new
     * File for the same path after each rotation.
     */
    File file ;

    private FileOutputStream output;

    /**
     * Lines written since the file was last started, or the count read from the file in
     * MODE_COUNT; it is compared against maxLines before every write.
     */
    private int lineCount = 0;

    /**
     * Stays 0 until setMaxLines is called, and at 0 every writeLine rotates before writing.
     */
    private int maxLines;

    public RotatingLogFile(String path, String encoding, int mode) {
        this.path = path;
        file = new File(path);

        try {
            // Append mode keeps earlier content; if opening fails the error is only printed and
            // output stays null.
            output = new FileOutputStream(file, true);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // Only MODE_COUNT changes state; MODE_WRITE, MODE_RESET and any other value leave
        // lineCount at 0, so the limit counts from this instance's first write.
        switch (mode) {
        case MODE_WRITE:
            break;
        case MODE_COUNT:
            lineCount = countLines(file);
            break;
        case MODE_RESET:
            break;
        default:
            break;
        }
    }

    /**
     * Counts lines as BufferedReader splits them, so a last line without a newline still counts;
     * errors are printed and the count so far is returned, which is 0 for a missing file.
     */
    private int countLines(File file) {
        int lines = 0;

        InputStream is = null;
        BufferedReader reader = null;

        try {
            is = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while ((line = reader.readLine()) != null) {
                lines++;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
            }
        }

        return lines;
    }

    /**
     * Returns one past the highest existing copy number: with A.txt.1 and A.txt.4 present it gives
     * A.txt.5, and with none it gives A.txt.1.
     */
    private String nextRotatedName() {
        int max = 0;
        String directoryPath = file.getParent() ;
        File directory = new File(directoryPath) ;
        
        File[] files = directory.listFiles(new RotatedFileFilter(this));
        if (files == null || files.length == 0) {
            return file.getAbsolutePath() + ".1";
        }
        
        for (int i = 0; i < files.length; i++) {
            File rotatedFile = files[i];

            // The number is the text after the last dot, which the filter requires to be all
            // digits.
            String[] parts = rotatedFile.getName().split("\\.");
            int id = Integer.parseInt(parts[parts.length - 1]);

            if (id > max) {
                max = id;
            }
        }

        return file.getAbsolutePath() + "." + (max + 1);
    }

    public void close() {
        try {
            output.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
    }

    public void writeLine(String line) {
        try {
            // Rotation happens before the write that would pass the limit, so with maxLines 80 the
            // 81st call closes, renames and reopens, and that line starts the fresh file.
            if (lineCount >= maxLines) {
                output.close();
                lineCount = 0;

                // The rename result is not checked; the new stream is opened at the original path
                // either way.
                file.renameTo(new File(nextRotatedName()));

                try {
                    file = new File(path);
                    output = new FileOutputStream(file, true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();

                }
            }
            // One call counts as one line even when the text holds newlines of its own.
            output.write((line + "\n").getBytes("utf-8"));
            lineCount++;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
