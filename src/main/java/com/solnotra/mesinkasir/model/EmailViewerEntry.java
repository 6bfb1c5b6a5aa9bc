/*
 * Wraps one email viewer string; ReportSummary keeps a list of these.
 */
package com.solnotra.mesinkasir.model;

public class EmailViewerEntry {
    String emailViewer;

    public String getEmailViewer() {
        return emailViewer;
    }

    public void setEmailViewer(String emailViewer) {
        this.emailViewer = emailViewer;
    }

}
