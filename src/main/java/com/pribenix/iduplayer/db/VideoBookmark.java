/*
 * Plain holder for one Bookmark table row: its own id, the owning video's id, a bookmark time and
 * an icon position, each an int that defaults to 0.
 */
package com.pribenix.iduplayer.db;

public class VideoBookmark {
    private int nId, nVideoId;

    private int nBookmarkTime;
    private int nIconPosition;

    public VideoBookmark() {
    }

    /**
     * Takes the values in the table's column order: id, VideoId, BookmarkTime, IconPosition.
     */
    public VideoBookmark (int nId, int nVideoId, int nBookmarkTime,
                          int nIconPosition) {
        this.nId = nId;
        this.nVideoId = nVideoId;
        this.nBookmarkTime = nBookmarkTime;
        this.nIconPosition = nIconPosition;
    }

    public int getId() {
        return this.nId;
    }

    public void setId(int nId) {
        this.nId = nId;
    }

    public int getVideoId() {
        return this.nVideoId;
    }

    public void setVideoId(int nVideoId) {
        this.nVideoId = nVideoId;
    }

    public int getBookmarkTime() {
        return this.nBookmarkTime;
    }

    public void setBookmarkTime(int nBookmarkTime) {
        this.nBookmarkTime = nBookmarkTime;
    }

    public int getIconPosition() {
        return this.nIconPosition;
    }

    public void setIconPosition(int nIconPosition) {
        this.nIconPosition = nIconPosition;
    }
}
