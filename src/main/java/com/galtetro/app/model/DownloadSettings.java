/*
 * Maps three download choices to the fixed integers 1, 2 and 3. fromValue reverses that mapping
 * and turns any other integer into NO_DOWNLOAD.
 */
package com.galtetro.app.model;

public enum DownloadSettings {
	NO_DOWNLOAD(1), DOWNLOAD_LAST(2), DOWNLOAD_ALL(3);

	int value;

	private DownloadSettings(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static DownloadSettings fromValue(int value){
		DownloadSettings settings;
		switch (value){
			case 1:  
				settings =  NO_DOWNLOAD;
				break;
			case 2:
				settings =  DOWNLOAD_LAST;
				break;
			case 3:
				settings =  DOWNLOAD_ALL;
				break;
			default:
	          settings =  NO_DOWNLOAD;
		}
		return settings;
	}

}
