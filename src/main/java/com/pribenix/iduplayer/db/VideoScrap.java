/*
 * Holds one Scrap table row: its own id, the owning video's id, times A and B, and an icon
 * position for each.
 */
package com.pribenix.iduplayer.db;

public class VideoScrap {
    private int nId, nVideoId;

    private int nTimeA;
    private int nTimeB;
    private int nPosIconA;
    private int nPosIconB;

    public VideoScrap() {
    }

    /**
     * Used when reading rows back, with arguments in the Scrap table's column order from id to
     * PosIconB.
     */
    public VideoScrap(int nId, int nVideoId, int nTimeA, int nTimeB,
                      int nPosIconA, int nPosIconB) {
        this.nId = nId;
        this.nVideoId = nVideoId;
        this.nTimeA = nTimeA;
        this.nTimeB = nTimeB;
        this.nPosIconA = nPosIconA;
        this.nPosIconB = nPosIconB;
    }

    /**
     * Leaves id at 0 for a scrap not yet stored; addScrap lets SQLite pick the id, while
     * updateScrap and deleteScrap(VideoScrap) match on it, so set the stored id before calling
     * them.
     */
    public VideoScrap(int nVideoId, int nTimeA, int nTimeB,
                      int nPosIconA, int nPosIconB) {
        this.nVideoId = nVideoId;
        this.nTimeA = nTimeA;
        this.nTimeB = nTimeB;
        this.nPosIconA = nPosIconA;
        this.nPosIconB = nPosIconB;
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

    public int getTimeA() {
        return this.nTimeA;
    }

    public void setTimeA(int nTimeA) {
        this.nTimeA = nTimeA;
    }

    public int getTimeB() {
        return this.nTimeB;
    }

    public void setTimeB(int nTimeB) {
        this.nTimeB = nTimeB;
    }

    public int getPosIconA() {
        return this.nPosIconA;
    }

    public void setPosIconA(int nPosIconA) {
        this.nPosIconA = nPosIconA;
    }

    public int getPosIconB() {
        return this.nPosIconB;
    }

    public void setPosIconB(int nPosIconB) {
        this.nPosIconB = nPosIconB;
    }

}
