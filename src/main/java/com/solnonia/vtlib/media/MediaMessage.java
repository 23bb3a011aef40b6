package com.solnonia.vtlib.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What MediaReportActivity is handed under the extra "mediaMessage" and hands back: an item's
 * name, its comments and photos, and the photos the user removed.
 */
public class MediaMessage implements Serializable {

	private String id;
	private String itemName;
	private String comments;
	private List<Media> mediaList = new ArrayList<>();
	private final List<Media> removedMedia = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItemName() {
		return itemName;
	}

	public MediaMessage setItemName(String itemName) {
		this.itemName = itemName;
		return this;
	}

	public String getComments() {
		return comments;
	}

	public MediaMessage setComments(String comments) {
		this.comments = comments;
		return this;
	}

	public List<Media> getMediaList() {
		return mediaList;
	}

	public MediaMessage setMediaList(List<Media> mediaList) {
		this.mediaList = mediaList != null ? new ArrayList<>(mediaList) : new ArrayList<>();
		return this;
	}

	public List<Media> getRemovedMedia() {
		return removedMedia;
	}
}
