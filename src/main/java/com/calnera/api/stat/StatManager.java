/*
 * Turns statistics rows read from StatDatabase into text files and zips them, then records how far
 * the rows have been read. collectStatZip loads session and exception rows into the list fields,
 * writes habitinfo.txt and a rotating exceptioninfo.txt into the stat text directory, and zips
 * that whole directory. zipEvents does the same for event rows, writing a rotating L.txt and
 * events.zip. saveStatCursor and saveEventCursor read the lists filled by those calls, so each
 * must follow its load step on the same instance. clearFiles empties a text directory and a zip
 * directory chosen by getDirPath keys.
 */
package com.calnera.api.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.util.Log;

import com.calnera.api.Constants;
import com.calnera.api.StatDatabase;
import com.calnera.api.res.ZipUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class StatManager implements Constants {

    private Context context ;

    /**
     * Raw lists of StatRecord, filled from the database; the cursor methods read the last loaded
     * contents.
     */
    ArrayList sessionRecords = new ArrayList() ;
    ArrayList exceptionRecords = new ArrayList() ;
    ArrayList eventRecords = new ArrayList() ;

    /**
     * Reassigned to a new helper on every database access and closed in each finally block.
     */
    private StatDatabase dbHelper = null ;

    public StatManager(Context context) {
        this.context = context ;
    }


    /**
     * Maps a key to an app-private directory, which getDir creates when it is missing.
     */
    private String getDirPath(String type) {
        String path = "" ;
        if("zipPath".equals(type)) {
            path = context.getDir("sdk_stat_zipfiles", Context.MODE_PRIVATE).getPath() ;
        } else if ("eventPath".equals(type)) {
            path = context.getDir("sdk_event_txtfiles", Context.MODE_PRIVATE).getPath() ;
        } else if ("eventZipPath".equals(type)) {
            path = context.getDir("sdk_event_zipfiles", Context.MODE_PRIVATE).getPath() ;
        }
        else {
            // Any other key, including the "filePath" used below, falls back to the stat text
            // directory.
            path = context.getDir("sdk_stat_txtfiles", Context.MODE_PRIVATE).getPath() ;
        }

        return path ;
    }

    private StringBuffer appendRecordHead(StatRecord r, StringBuffer sb) {
        sb.append(r.getEventId() + ","+ r.getEventName()) ;
        return sb ;
    }

    private void writeEventFile(ArrayList recordList, String type) {
        String path = "" ;

        // Only "L" is passed in this class; any other value leaves path empty.
        if("A".equals(type)) {
            path = getDirPath("eventPath") + SEPARATOR + "A.txt" ;
        } else if("O".equals(type)) {
            path = getDirPath("eventPath") + SEPARATOR + "O.txt" ;
        } else if("L".equals(type)) {
            path = getDirPath("eventPath") + SEPARATOR + "L.txt" ;
        }

        StringBuffer sb = new StringBuffer();
        // MODE_COUNT counts the existing lines, so the 80-line limit carries on across calls instead
        // of restarting.
        RotatingLogFile eventLog = new RotatingLogFile(path, "", RotatingLogFile.MODE_COUNT);
        // writeLine counts one per record, so a file rotates after 80 records.
        eventLog.setMaxLines(80);
        // eventId,eventName,sendCount,eventData
        for (int i = 0; i < recordList.size(); i++) {
            StatRecord r = (StatRecord)recordList.get(i);
            sb = appendRecordHead(r, sb);
            // Each record already ends with a newline and writeLine adds another, so every record
            // is followed by a blank line; countLines on a later run counts both lines.
            sb.append("," + r.getSendCount() + "," + r.getEventData() + "\n");
            eventLog.writeLine(sb.toString()) ;
            // The buffer is reused, so it is emptied before the next record.
            sb.delete(0, sb.length()) ;
        }
        eventLog.close() ;
    }

    private StringBuffer appendExceptionDetail(StatRecord r, StringBuffer sb) {
        sb.append("#Time#\n");
        sb.append(r.getTime() + "\n");
        sb.append("#Stack Trace#\n");
        // Stack trace and cause are appended with no newline added, so each section header follows
        // directly after their text.
        sb.append(r.getStackTrace());
        sb.append("#Cause By#\n");
        sb.append(r.getCause());
        sb.append("#android OS Information#\n");
        sb.append("board : " + r.getBoard() + "\n");
        sb.append("version sdk : " + r.getSdkVersion() + "\n");
        sb.append("version release : " + r.getRelease() + "\n");
        sb.append("locale : " + r.getLocale() + "\n");
        sb.append("app version_code : " + r.getVersionCode() +"\n");
        sb.append("uniquely_code : " + r.getUniqueCode() + "\n");

        return sb ;
    }

    /**
     * Overwrites habitinfo.txt rather than appending; an IOException while writing is ignored.
     */
    private void writeHabitFile(String fileContent) {
        String fileName = getDirPath("filePath") + SEPARATOR + "habitinfo.txt" ;
        FileOutputStream fos = null ;
        try {
            fos = new FileOutputStream(new File(fileName));
            fos.write(fileContent.getBytes("UTF-8"));
            fos.flush() ;
        } catch (FileNotFoundException e) {
            Log.d("eoeSDK","not found file " + fileName) ;
        } catch (IOException e) {
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("eoeSDK",e.getMessage()) ;
                }
            }
        }
    }

    private void loadRecords() {

        // Clearing first means a failed query leaves the lists empty rather than holding the
        // previous load.
        if(!sessionRecords.isEmpty()) {
            sessionRecords.clear() ;
        }

        if(!exceptionRecords.isEmpty()) {
            exceptionRecords.clear() ;
        }

        //        find session records
        SharedPreferences preferences = SessionTracker.getPrefs(context);
        // With no stored session the id "-1" is passed to the query.
        String sessionId = preferences.getString("session_id", "-1");
        try {
            dbHelper = new StatDatabase(context) ;
            dbHelper.open() ;
            sessionRecords = dbHelper.getSessionRecords(sessionId) ;
            exceptionRecords = dbHelper.getExceptionRecords() ;
        } catch (SQLException se) {
            Log.e("eoeSDK",se.getMessage()) ;
        } finally {
            if(dbHelper != null) {
                dbHelper.close() ;
            }
        }

    }

    /**
     * Returns null when there is nothing to report or when compression fails. The zip covers the whole stat text directory, including rotated copies.
     */
    private String zipStatInfo() {
        String fileName = null;
        StringBuffer sb = new StringBuffer() ;

        if (sessionRecords.size() > 0) {
            StatRecord sr = null;
            for (int i = 0; i < sessionRecords.size(); i++) {
                sr = (StatRecord) sessionRecords.get(i);
                // Each session record becomes four lines (key, label, extra, time) followed by a
                // blank line.
                sb.append(sr.getEventKey() + "\n" + sr.getEventLabel() + "\n" + sr.getExtra() + "\n" + sr.getTime() + "\n\n");
            }

            writeHabitFile(sb.toString()) ;
        }

        if (exceptionRecords.size() > 0) {
            writeExceptionFile() ;
        }

        try {
            // The zip is built only when at least one list has rows, so a run with no records
            // returns null.
            if (sessionRecords.size() > 0 || exceptionRecords.size() > 0) {
                String filepath = getDirPath("filePath") ;
                String zipPath = getDirPath("zipPath") ;

                File zipFile = new File(zipPath) ;
                if(!zipFile.exists()) {
                    zipFile.mkdirs() ;
                }

                fileName = zipPath + SEPARATOR + "statInfo.zip" ;
                // Compresses the whole text directory, so leftovers from earlier runs and rotated
                // copies are included.
                ZipUtil.compress(fileName, filepath);
            }
        } catch (Exception e) {
            // Any failure while zipping makes the result null, the same as having nothing to
            // report.
            fileName = null;
            Log.e("eoeSDK",e.getMessage()) ;
        }

        return fileName ;
    }


    private boolean writeExceptionFile() {
        boolean ret = false;

        StringBuffer sb = new StringBuffer();
        String txtfile = getDirPath("filePath") + SEPARATOR + "exceptioninfo.txt" ;
        RotatingLogFile exceptionLog = new RotatingLogFile(txtfile, "", RotatingLogFile.MODE_COUNT);
        // Each record is one writeLine call, so a file holds at most 10 records before rotating.
        exceptionLog.setMaxLines(10);

        for (int i = 0; i < exceptionRecords.size(); i++) {
            StatRecord r = (StatRecord)exceptionRecords.get(i);
            sb = appendExceptionDetail(r, sb);
            // "###" separates records except after every tenth and after the last; with 12
            // records, records 10 and 12 get none.
            if ((i + 1) % 10 != 0 && i != exceptionRecords.size() - 1) {
                sb.append("###" + "\n");
            }
            exceptionLog.writeLine(sb.toString()) ;
            sb.delete(0, sb.length()) ;
            ret = true;
        }

        exceptionLog.close() ;

        return ret ;
    }

    /**
     * Call before saveStatCursor, which reads the lists this fills.
     */
    public String collectStatZip() {
        loadRecords() ;
        return zipStatInfo() ;
    }


    /**
     * Both arguments are getDirPath keys, not paths; only files directly in each directory are
     * deleted.
     */
    public void clearFiles(String txtpath, String zippath) {

        File f = new File(getDirPath(txtpath));
        if(f.isDirectory()) {
            File[] files = f.listFiles() ;
            // A subdirectory with contents is not removed, since File.delete only removes empty
            // directories.
            for(int i= 0; i<files.length ; i++) {
                files[i].delete();
            }
        } else {
            f.delete() ;
        }

        File f1 = new File(getDirPath(zippath));
        if(f1.isDirectory()) {
            File[] files = f1.listFiles() ;
            for(int i= 0; i<files.length ; i++) {
                files[i].delete();
            }
        } else {
            f1.delete() ;
        }

    }

    /**
     * Returns the events.zip path, or an empty string when there are no events or zipping fails,
     * unlike the null returned by collectStatZip.
     */
    public String zipEvents() {

        String eventTxtZip = "" ;

        if(!eventRecords.isEmpty()) {
            eventRecords.clear() ;
        }

        try{
            dbHelper = new StatDatabase(context) ;
            dbHelper.open() ;
            eventRecords = dbHelper.getEventRecords() ;
        } catch (Exception e) {
            e.printStackTrace() ;
        } finally {
            // The helper is closed even when the query failed, and eventRecords then stays empty,
            // which skips the writing and zipping below.
            dbHelper.close() ;
        }

        if(eventRecords.size() > 0) {
            // Records are appended to the rotating L.txt; any A.txt or O.txt files in the same
            // directory are zipped along with it.
            writeEventFile(eventRecords,"L") ;
        }

        try {
            if(eventRecords.size() > 0) {
                String filepath = getDirPath("eventPath") ;
                String zipPath = getDirPath("eventZipPath") ;

                File zipFile = new File(zipPath) ;
                if(!zipFile.exists()) {
                    zipFile.mkdirs() ;
                }

                eventTxtZip = zipPath + SEPARATOR + "events.zip" ;
                ZipUtil.compress(eventTxtZip, filepath) ;
            }
        } catch (Exception e) {
            eventTxtZip = "" ;
            Log.e("eoeSDK",e.getMessage()) ;
        }

        return eventTxtZip ;
    }

    /**
     * Stores the larger of the last session row id and the last exception row id, or -1 when both
     * lists are empty.
     */
    public void saveStatCursor() {
        long sessionCursor = -1;
        long exceptionCursor = -1;
        long r = -1 ;

        // Takes the last element as the highest row id, so this relies on the order the database
        // returns rows in.
        if(sessionRecords.size() > 0)
            sessionCursor = ((StatRecord)sessionRecords.get(sessionRecords.size()-1)).getRowId() ;
        if(exceptionRecords.size() > 0) {
            exceptionCursor = ((StatRecord)exceptionRecords.get(exceptionRecords.size()-1)).getRowId() ;
        }

        try {
            r = sessionCursor > exceptionCursor ? sessionCursor : exceptionCursor ;

            try {
                dbHelper = new StatDatabase(context) ;
                dbHelper.open() ;
                dbHelper.updateStatCursor(r) ;
            } catch (SQLException se) {
                Log.e("eoeSDK",se.getMessage()) ;
            }
        } finally {
            dbHelper.close() ;
        }
    }

    /**
     * Scans every loaded event for the highest row id, so order does not matter here; with no
     * events -1 is stored.
     */
    public void saveEventCursor() {
        long r = -1 ;

        for(int i=0;i<eventRecords.size();i++) {
            StatRecord sr = (StatRecord)eventRecords.get(i);
            if(sr.getRowId() > r) {
                r = sr.getRowId() ;
            }
        }
        try {
            try {
                dbHelper = new StatDatabase(context) ;
                dbHelper.open() ;
                dbHelper.updateEventCursor(r) ;
            } catch (SQLException se) {
                Log.e("eoeSDK",se.getMessage()) ;
            }
        } finally {
            dbHelper.close() ;
        }
    }

}
