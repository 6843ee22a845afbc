// Stand-in for the Instabug SDK's BugReport: one cached report, its attachments and how far its upload has come.
package com.instabug.library.model;

import org.json.JSONObject;

public class BugReport {

    private long id;
    private long bugID;
    private JSONObject bugDetails;
    private String photoPath;
    private String filePath;
    private int sent;
    private int fileUploaded;
    private int photoUploaded;
    private int processedFlag;

    public BugReport(JSONObject bugDetails, String photoPath, String filePath) {
        this.bugDetails = bugDetails;
        this.photoPath = photoPath;
        this.filePath = filePath;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public long getBugID() { return bugID; }
    public void setBugID(long bugID) { this.bugID = bugID; }
    public JSONObject getBugDetails() { return bugDetails; }
    public String getPhotoPath() { return photoPath; }
    public String getFilePath() { return filePath; }
    public int getSent() { return sent; }
    public void setSent(int sent) { this.sent = sent; }
    public int getFileUploaded() { return fileUploaded; }
    public void setFileUploaded(int fileUploaded) { this.fileUploaded = fileUploaded; }
    public int getPhotoUploaded() { return photoUploaded; }
    public void setPhotoUploaded(int photoUploaded) { this.photoUploaded = photoUploaded; }

    /** Steps the report needs: the report itself, plus one for each attachment it has. */
    public int getTotalFlags() {
        return 1 + (photoPath != null ? 1 : 0) + (filePath != null ? 1 : 0);
    }

    /** Steps done in this run; counted afresh each time the report is loaded. */
    public int getProcessedFlag() { return processedFlag; }
    public void incrementProcessedFlag() { processedFlag++; }

    @Override
    public String toString() {
        return "BugReport{id=" + id + ", bugID=" + bugID + ", sent=" + sent + ", fileUploaded=" + fileUploaded
                + ", photoUploaded=" + photoUploaded + ", processed=" + processedFlag + "/" + getTotalFlags() + "}";
    }
}
