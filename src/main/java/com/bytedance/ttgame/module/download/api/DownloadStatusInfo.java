/*
 * Carries a snapshot of one download task's state as a plain mutable bean with no validation, so
 * each getter returns exactly what its setter last stored. Nothing ties the fields together, so
 * progress, downloadedSize and totalSize may disagree unless the code filling them keeps them
 * consistent. A new instance reports status 0, null strings and zero for every number.
 */
package com.bytedance.ttgame.module.download.api;

/**
 * 单个下载任务的状态：0 等待，1 下载中，2 成功，3 失败，4 暂停，5 删除
 */
public class DownloadStatusInfo {
    private String taskId;
    /**
     * The setter accepts any int, and values outside 0 to 5 are stored unchanged.
     */
    private int status;
    private String url;
    private String currentUrl;
    private String filePath;
    private String fileName;
    private float progress;
    /**
     * errorCode and errorMsg form one pair, and extraErrorCode and extraErrorMsg form a second.
     * Each field is set independently, so a code may be present without its message.
     */
    private int errorCode;
    private String errorMsg;
    private int extraErrorCode;
    private String extraErrorMsg;
    private long downloadedSize;
    private long totalSize;
    /**
     * No unit is fixed here, and the setter stores whatever the caller passes, including negative
     * values.
     */
    private long downloadSpeed;

    public String getTaskId() { return taskId; }
    public void setTaskId(String taskId) { this.taskId = taskId; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCurrentUrl() { return currentUrl; }
    public void setCurrentUrl(String currentUrl) { this.currentUrl = currentUrl; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public int getExtraErrorCode() { return extraErrorCode; }
    public void setExtraErrorCode(int extraErrorCode) { this.extraErrorCode = extraErrorCode; }
    public String getExtraErrorMsg() { return extraErrorMsg; }
    public void setExtraErrorMsg(String extraErrorMsg) { this.extraErrorMsg = extraErrorMsg; }
    public long getDownloadedSize() { return downloadedSize; }
    public void setDownloadedSize(long downloadedSize) { this.downloadedSize = downloadedSize; }
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    public long getDownloadSpeed() { return downloadSpeed; }
    public void setDownloadSpeed(long downloadSpeed) { this.downloadSpeed = downloadSpeed; }
}
