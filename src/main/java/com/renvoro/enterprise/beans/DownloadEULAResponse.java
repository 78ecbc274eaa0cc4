package com.renvoro.enterprise.beans;

/**
 * This class extends {@link AbstractNetworkResponse} and contains the EULA text.
 * 
 */
public class DownloadEULAResponse extends AbstractNetworkResponse {

	/**
	 * Null until setEULA is called.
	 */
	private String mEULA;

	public String getEULA() {
		return mEULA;
	}

	public void setEULA(String value) {
		this.mEULA = value;
	}
}
