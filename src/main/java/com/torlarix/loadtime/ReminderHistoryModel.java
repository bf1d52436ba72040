/*
 * Holds one reminder history row: the constructor sets date, time, status and message as strings,
 * and the getters return them unchanged without interpreting status.
 */
package com.torlarix.loadtime;

/**
 * One sent reminder SMS, as listed in the reminder history.
 */
public class ReminderHistoryModel {
    private String date;
    private String time;
    private String status;
    private String message;

    public ReminderHistoryModel(String date, String time, String status, String message) {
        this.date = date;
        this.time = time;
        this.status = status;
        this.message = message;
    }

    public String getDate() { return date; }
    public String getTime() { return time; }
    public String getStatus() { return status; }
    public String getMessage() { return message; }
}
