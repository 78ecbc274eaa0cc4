/*
 * Response to sending device information, holding the HTTP code, a result code and an Android id
 * acquisition value.
 */
package com.renvoro.enterprise.beans;

public class SetInformationResponse extends AbstractNetworkResponse {

	public int mNetworkCode;
	public int mResultCode;
	public int mAndroidIdAcquisition;
	
	/**
	 * Succeeds only for network code 200, result code 1 and an acquisition value of 0 or 1; any
	 * other combination gives false.
	 */
	public boolean isSuccess()
	{
		boolean success = false;
		if (mNetworkCode == 200 && mResultCode == 1) {
			switch (mAndroidIdAcquisition) {
			case 0: success = true;
			break;

			case 1: success = true;
			}
		}
		return success;
	}
}
