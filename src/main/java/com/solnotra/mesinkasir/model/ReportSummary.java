/*
 * Holds report figures and backup details: sell, buy and credit totals as doubles, an item count,
 * start, end and backup date strings, and an emailViewer list. It also has integer status, backup
 * mode, backup count, backup status, email viewer count and file size. Every field has a getter
 * and a setter, and none checks its value.
 */
package com.solnotra.mesinkasir.model;

import java.util.ArrayList;

public class ReportSummary {
    double totalSell;
    double totalBuy;
    int totalItem;
    /**
     * Dates are kept as plain strings; nothing here parses or orders them.
     */
    String startDate, endDate, backupDate;
    double totalCredit;
    ArrayList<EmailViewerEntry> emailViewer;
    /**
     * numBackup = 0 is the same as the int default. numEmailViewer is a separate count that
     * nothing keeps equal to the emailViewer list's size.
     */
    int status, backupMode, numBackup = 0, backupStatus, numEmailViewer, fileSize;

    public String getBackupDate() {
        return backupDate;
    }

    public int getBackupMode() {
        return backupMode;
    }

    public int getBackupStatus() {
        return backupStatus;
    }

    /**
     * Returns the stored list, so changes the caller makes show in this summary.
     */
    public ArrayList<EmailViewerEntry> getEmailViewer() {
        return emailViewer;
    }

    public String getEndDate() {
        return endDate;
    }

    /**
     * fileSize is an int, so values above Integer.MAX_VALUE cannot be stored.
     */
    public int getFileSize() {
        return fileSize;
    }

    public int getNumBackup() {
        return numBackup;
    }

    public int getNumEmailViewer() {
        return numEmailViewer;
    }

    public String getStartDate() {
        return startDate;
    }

    public int getStatus() {
        return status;
    }

    public double getTotalBuy() {
        return totalBuy;
    }

    public double getTotalCredit() {
        return totalCredit;
    }

    public int getTotalItem() {
        return totalItem;
    }

    public double getTotalSell() {
        return totalSell;
    }

    public void setBackupDate(String backupDate) {
        this.backupDate = backupDate;
    }

    public void setBackupMode(int backupMode) {
        this.backupMode = backupMode;
    }

    public void setBackupStatus(int backupStatus) {
        this.backupStatus = backupStatus;
    }

    /**
     * Stores the caller's list reference rather than a copy; numEmailViewer is left unchanged.
     */
    public void setEmailViewer(ArrayList<EmailViewerEntry> emailViewer) {
        this.emailViewer = emailViewer;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public void setNumBackup(int numBackup) {
        this.numBackup = numBackup;
    }

    /**
     * Changes only the count; the emailViewer list is not touched.
     */
    public void setNumEmailViewer(int numEmailViewer) {
        this.numEmailViewer = numEmailViewer;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTotalBuy(double totalBuy) {
        this.totalBuy = totalBuy;
    }

    public void setTotalCredit(double totalCredit) {
        this.totalCredit = totalCredit;
    }

    public void setTotalItem(int totalItem) {
        this.totalItem = totalItem;
    }

    public void setTotalSell(double totalSell) {
        this.totalSell = totalSell;
    }
}
