/*
 * Plain serializable holder for one row from the statistics database, with getters and setters and
 * no other logic. StatManager fills lists of these from the database, reads different field groups
 * when it builds the session, exception and event text files, and reads rowId to save the read
 * cursors. Every String field starts as null, and sendCount and rowId start at 0.
 */
package com.calnera.api.stat;

import java.io.Serializable;

public class StatRecord implements Serializable {

    /**
     * eventId and eventName start each line of the event file, followed by sendCount and
     * eventData, all joined by commas.
     */
    private String eventId;
    private String eventName;
    private String eventType;
    private String eventLabel;
    private String category;
    /**
     * Held as text and written as-is into both the session lines and the exception report; nothing
     * here parses it.
     */
    private String time;
    /**
     * eventKey, eventLabel, extra and time make up the four lines of each session record in
     * habitinfo.txt.
     */
    private String eventKey;
    private String sessionId;
    private String message;
    private String extra;

    /**
     * Device and build details printed in the OS section of each exception report, one "name :
     * value" line each.
     */
    private String versionCode;
    private String uniqueCode;
    private String locale;
    private String board;
    private String sdkVersion;
    private String release;

    /**
     * Written as the last comma-separated field of an event line; a comma inside it is not
     * escaped, so it adds fields to that line.
     */
    private String eventData ;
    private String appKey ;
    private String appId ;
    private String channel ;
    /**
     * Written as the third field of an event line; it is 0 unless set.
     */
    private int sendCount ;
    
    private String cause; // 原因
    private String stackTrace; // 堆栈跟踪

    /**
     * Database row id; StatManager stores the highest loaded value as the read cursor so that the
     * next load can follow it.
     */
    private long rowId ;
    
    public long getRowId() {
        return rowId;
    }

    /**
     * The int overload widens to long, so the value stored is the same as with the long overload.
     */
    public void setRowId(int rowId) {
        this.rowId = rowId;
    }
    
    /**
     * Chosen over the int overload when the argument is a long, so large row ids are stored
     * without truncation.
     */
    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
    
    public void setSendCount(int count) {
        this.sendCount = count ;
    }
    
    public void setExtra(String extra){
        this.extra = extra ;
    }
    
    public String getExtra(){
        return this.extra ;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setEventKey(String eventKey) {
        this.eventKey = eventKey;
    }

    public String getEventKey() {
        return eventKey;
    }

    public void setEventLabel(String eventLabel) {
        this.eventLabel = eventLabel;
    }

    public String getEventLabel() {
        return eventLabel;
    }
    
    

    /**
     * Appended to the exception report exactly as given, with no newline added after it.
     */
    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getLocale() {
        return locale;
    }

    /**
     * Like stackTrace, the cause text goes into the report with no trailing newline added.
     */
    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getCause() {
        return cause;
    }

    public void setBoard(String board) {
        this.board = board;
    }

    public String getBoard() {
        return board;
    }

    public void setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    public void setRelease(String release) {
        this.release = release;
    }

    public String getRelease() {
        return release;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public void setUniqueCode(String uniqueCode) {
        this.uniqueCode = uniqueCode;
    }

    public String getUniqueCode() {
        return uniqueCode;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }




    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventData(String eventData) {
        this.eventData = eventData;
    }

    public String getEventData() {
        return eventData;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Read when building event lines; a record never given a count reports 0.
     */
    public int getSendCount() {
        return sendCount ;
    }
    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getChannel() {
        return channel;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEventId() {
        return eventId;
    }

    public String getAppId() {
        return appId;
    }
}
