/*
 * Three video quality levels, each carrying an integer code from 0 for low to 2 for high.
 */
package com.calvodor.av.entity;

/**
 * 视频质量
 */
public enum VideoQuality {
	/** 低质量 */
	VIDEO_QUALITY_LOW(0),
	
	/** 中等质量 */
	VIDEO_QUALITY_MEDIUM(1),
	
	/** 高质量 */
	VIDEO_QUALITY_HIGH(2);

	private int value = 0;

	VideoQuality(int value) {
		this.value = value;
	}
}
