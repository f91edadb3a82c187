/*
 * Media item whose constructor fixes its type to TYPE_VIDEO.
 */
package com.renlator.videodetector.info;

public class VideoInfo extends MediaInfo  {

	public VideoInfo() {
		super();
		setType(TYPE_VIDEO);
	}

}
