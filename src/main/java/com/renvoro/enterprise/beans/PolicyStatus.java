/*
 * Request body reporting one status for the task ids, given as a single string, of the device
 * identified by UUID.
 */
package com.renvoro.enterprise.beans;

public class PolicyStatus {

    public static class Request {

        public String UUID;

        public String taskIdList;

        public Integer taskStatus;

        public Request() {
        }
    }

}
