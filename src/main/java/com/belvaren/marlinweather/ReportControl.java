/*
 * Three no-argument operations to stop, pause and resume reporting.
 */
package com.belvaren.marlinweather;

public interface ReportControl {
    void stopReporting();
    void pauseReporting();
    void resumeReporting();

}
