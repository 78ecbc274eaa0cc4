/*
 * Network response whose payload is carried as a plain string in mData.
 */
package com.renvoro.enterprise.beans;

public class StringNetworkResponse extends AbstractNetworkResponse {

    public String mData;
}
