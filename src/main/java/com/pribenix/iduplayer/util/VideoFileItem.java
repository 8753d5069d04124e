/*
 * Pairs a video file path with its MediaStore id; Util.removeThumDirectory uses it to test whether
 * a path is still in MediaStore.
 */
package com.pribenix.iduplayer.util;

class VideoFileItem {
	
	private String strFilePath;
	private int nVideoId;
	
	VideoFileItem(String strFilePath) {
		this.strFilePath = strFilePath;
	}
	
	VideoFileItem(String strFilePath, int nVideoId) {
		this.strFilePath = strFilePath;
		this.nVideoId = nVideoId;
	}
	
	public void setFilePath(String path) {
		this.strFilePath = path;
	}

	public String getFilePath() {
		return strFilePath;
	}

	public void setVideoId(int nVideoId) {
		this.nVideoId = nVideoId;
	}

	/**
	 * Equality and hashCode use only the path, and two null paths count as equal. The id is
	 * ignored, so an instance built with only a path matches an item with any id.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		VideoFileItem that = (VideoFileItem) o;

		if (strFilePath != null ? !strFilePath.equals(that.strFilePath) : that.strFilePath != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return strFilePath != null ? strFilePath.hashCode() : 0;
	}

	public int getVideoId() {
		return nVideoId;
	}
	
}
