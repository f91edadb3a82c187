/*
 * Media item whose constructor fixes its type to TYPE_IMAGE.
 */
package com.renlator.videodetector.info;

/**
 * 图片信息
 *
 */
public class ImageInfo extends MediaInfo {

	public ImageInfo() {
		super();
		setType(TYPE_IMAGE);
	}

}
