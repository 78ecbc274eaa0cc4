/*
 * Request body carrying a token and a device uuid for an unenrollment report.
 */
package com.renvoro.enterprise.beans;

public class ReportUnenrollmentRequest {

	public String token;
	public String uuid;
}
