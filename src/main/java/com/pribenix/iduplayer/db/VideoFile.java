/*
 * Holds one VideoFile table row: the VideoId key, path, file name, thumbnail name, and bookmark
 * and scrap counts. Equality and hashing look only at the file path, so two records with different
 * ids but the same path count as the same item in sets, maps and list lookups.
 */
package com.pribenix.iduplayer.db;

public class VideoFile {
    /**
     * Primary key of the VideoFile table; DBVideoHelper finds rows to update and delete by this
     * value alone.
     */
    private int nVideoId;
    private String strFilePath;
    private String strFileName;

    private String strThumbnailName;

    private int nBookmarkCount, nScrapCount;

    public VideoFile() {
    }

    public VideoFile(int nVideoId, String strFilePath, String strFileName, String strThumbnailName,
                     int nBookmarkCount, int nScrapCount) {
        this.nVideoId = nVideoId;
        this.strFilePath = strFilePath;
        this.strFileName = strFileName;
        this.strThumbnailName = strThumbnailName;
        this.nBookmarkCount = nBookmarkCount;
        this.nScrapCount = nScrapCount;
    }

    public int getVideoId() {
        return this.nVideoId;
    }

    public void setVideoId(int nVideoId) {
        this.nVideoId = nVideoId;
    }

    public String getFilePath() {
        return this.strFilePath;
    }

    public void setFilePath(String strFilePath) {
        this.strFilePath = strFilePath;
    }

    public String getFileName() {
        return this.strFileName;
    }

    public void setFileName(String strFileName) {
        this.strFileName = strFileName;
    }

    public String getThumbnailName() {
        return this.strThumbnailName;
    }

    public void setThumbnailName(String strThumbnailName) {
        this.strThumbnailName = strThumbnailName;
    }

    public int getBookmarkCount() {
        return this.nBookmarkCount;
    }

    public void setBookmarkCount(int nBookmarkCount) {
        this.nBookmarkCount = nBookmarkCount;
    }

    public int getScrapCount() {
        return this.nScrapCount;
    }

    public void setScrapCount(int nScrapCount) {
        this.nScrapCount = nScrapCount;
    }

    /**
     * Example: (1, "/v/a.mp4", ...) equals (2, "/v/a.mp4", ...), and two records with null paths
     * are also equal; a subclass instance never equals a VideoFile because the classes must match
     * exactly.
     */
    @Override
    public boolean equals(Object o) {
        boolean bResult = true;

        if (this == o) {
        } else {
            if ((o == null) || (getClass() != o.getClass())) {
                bResult = false;
            } else {
                VideoFile item = (VideoFile) o;
                if (strFilePath != null ? !strFilePath.equals(item.strFilePath) : item.strFilePath != null) {
                    bResult = false;
                }
            }
        }

        return bResult;
    }

    @Override
    public int hashCode() {
        // Kept in step with equals: equal paths give equal hashes, and a null path hashes to 0.
        return strFilePath != null ? strFilePath.hashCode() : 0;
    }
}
