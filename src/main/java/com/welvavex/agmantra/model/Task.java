package com.welvavex.agmantra.model;

/**
 * One past task in the scouting history: the job's id, name and end time, the name of its crop
 * season, and which kinds of features it holds (a HistoryAdapter type code).
 */
public class Task {

    /** Set while the task is picked in the history list. */
    public boolean selected;

    private final long id;
    private final int type;
    private final String title;
    private final String cropSeason;
    private final long endTime;

    public Task(long id, int type, String title, String cropSeason, long endTime) {
        this.id = id;
        this.type = type;
        this.title = title;
        this.cropSeason = cropSeason;
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getCropSeason() {
        return cropSeason;
    }

    public long getEndTime() {
        return endTime;
    }
}
