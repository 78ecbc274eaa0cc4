package com.renvoro.enterprise.beans;

/**
 * This class extends {@link AbstractNetworkResponse} to encapsulate success or failure of a server transaction
 * along with the data returned.
 * 
 */
public class IntegerNetworkResponse extends AbstractNetworkResponse {

	/**
	 * Null until set.
	 */
	public Integer mResultCode;

}
