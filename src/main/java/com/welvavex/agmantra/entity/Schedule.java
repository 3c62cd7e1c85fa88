/*
 * Holds a named schedule with start and end dates and free-form notes, as a plain data holder with
 * no session or persistence methods of its own.
 */
package com.welvavex.agmantra.entity;

public class Schedule {

    private Long scheduleId;
    private String scheduleName;
    /**
     * Date objects are kept by reference, so mutating a returned Date changes this schedule;
     * nothing checks that endDate falls after startDate.
     */
    private java.util.Date startDate;
    private java.util.Date endDate;
    private String notes;

    public Schedule() {
    }

    public Schedule(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * Accepts null for any argument, including the id, and performs no validation.
     */
    public Schedule(Long scheduleId, String scheduleName, java.util.Date startDate, java.util.Date endDate, String notes) {
        this.scheduleId = scheduleId;
        this.scheduleName = scheduleName;
        this.startDate = startDate;
        this.endDate = endDate;
        this.notes = notes;
    }

    public Long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(Long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public String getScheduleName() {
        return scheduleName;
    }

    public void setScheduleName(String scheduleName) {
        this.scheduleName = scheduleName;
    }

    public java.util.Date getStartDate() {
        return startDate;
    }

    public void setStartDate(java.util.Date startDate) {
        this.startDate = startDate;
    }

    public java.util.Date getEndDate() {
        return endDate;
    }

    public void setEndDate(java.util.Date endDate) {
        this.endDate = endDate;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

}
