/*
 * Request body for a sync that pairs a device GUID with string properties and a software list,
 * both starting as empty collections.
 */
package com.renvoro.enterprise.beans;

import java.util.ArrayList;
import java.util.HashMap;

public class Sync {

    public static class Request {
        public String mDeviceGuid;
        public HashMap<String, String> properties = new HashMap<String, String>();
        public ArrayList<Software> software = new ArrayList<Software>();
    }
}
