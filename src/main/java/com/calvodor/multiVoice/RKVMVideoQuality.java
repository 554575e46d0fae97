/*
 * Video quality levels low, medium and high, carrying integer codes 0, 1 and 2.
 */
package com.calvodor.multiVoice;

public enum RKVMVideoQuality {
	
	VIDEO_QUALITY_LOW(0),

    VIDEO_QUALITY_MEDIUM(1),

    VIDEO_QUALITY_HIGH(2);
	
	private int quality;

	private RKVMVideoQuality(int quality)
	{
		this.quality = quality;
	}

	public int getQuality() {
		return quality;
	}
}
