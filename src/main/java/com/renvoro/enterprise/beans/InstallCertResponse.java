package com.renvoro.enterprise.beans;

/**
 * This class extends {@link AbstractNetworkResponse} to encapsulate success or failure of a server transaction.
 */
public class InstallCertResponse extends AbstractNetworkResponse {

}
