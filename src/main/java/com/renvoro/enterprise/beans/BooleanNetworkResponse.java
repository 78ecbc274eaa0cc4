package com.renvoro.enterprise.beans;

/**
 * This class extends {@link AbstractNetworkResponse} to encapsulate success or failure of a server transaction
 * along with the data returned.
 * 
 */
public class BooleanNetworkResponse extends AbstractNetworkResponse {

	/**
	 * Defaults to false until set.
	 */
	public boolean mData;
}
