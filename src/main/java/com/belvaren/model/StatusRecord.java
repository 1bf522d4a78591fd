/*
 * Holds one status entry as plain mutable fields: kind, timestamp, offset, newCount, duration,
 * priority and label, each with a getter and setter pair. No value is checked or derived.
 */
package com.belvaren.model;

public class StatusRecord {

    private int kind;

    private long timestamp;

    private int offset;

    private int newCount;

    /**
     * Leaves every number at zero and label null until the setters run.
     */
    public StatusRecord() { }

    public int getKind() {
        return kind;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setNewCount(int newCount) {
        this.newCount = newCount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getOffset() {
        return offset;
    }

    public int getNewCount() {
        return newCount;
    }

    private long duration;

    private String label;

    private int priority;

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Parameter order differs from field order, because newCount comes before offset and
     * timestamp. kind, newCount and offset are all ints, so swapping them by mistake still
     * compiles.
     */
    public StatusRecord(int kind, int newCount, int offset, long timestamp,
                        long duration, int priority, String label) {
        this.kind = kind;
        this.newCount = newCount;
        this.offset = offset;
        this.timestamp = timestamp;
        this.duration = duration;
        this.priority = priority;
        this.label = label;
    }

    public long getDuration() {
        return duration;
    }

    public String getLabel() {
        return label;
    }

    public int getPriority() {
        return priority;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
