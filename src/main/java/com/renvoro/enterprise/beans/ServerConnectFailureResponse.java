package com.renvoro.enterprise.beans;

/**
 * Marker response for a failed server connection.
 */
public class ServerConnectFailureResponse extends AbstractNetworkResponse {

}
