/*
 * Parses a JSON attribute value with Gson into a list of runtime permission entries, each holding
 * an id and a state string that getPermissionState maps to a numeric code. populatePermissionList
 * has to run before getPermissionList, because the list holder stays null until parsing.
 */
package com.renvoro.enterprise.beans;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class SoftwareRuntimePermissionsProperty
{
    public static class SoftwareRuntimePermission
    {
        protected String id;
        protected String st;

        SoftwareRuntimePermission(String id, String st)
        {
            this.id = id;
            this.st = st;
        }

        public String getPermissionId()
        {
            return id;
        }

        // 1 for "grant", 2 for "deny", 0 for any other state
        public int getPermissionState()
        {
            switch(st)
            {
                case "grant":
                    return 1;
                case "deny":
                    return 2;
                default:
                    return 0;
            }
        }
    }

    private PermissionList permissionList;

    public List<SoftwareRuntimePermission> getPermissionList()
    {
        return permissionList.getPermissions();
    }

    public void populatePermissionList(String attributeValue)
    {

        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        // IDENTITY naming means JSON keys must match the field names exactly: "perms" for the
        // list, and "id" and "st" for each entry. Gson returns null for null or empty input, and
        // that null replaces any earlier list.
        permissionList = gson.fromJson(attributeValue, PermissionList.class);
    }

    public class PermissionList
    {
        private List<SoftwareRuntimePermission> perms;
        public List<SoftwareRuntimePermission> getPermissions()
        {
            return perms;

        }
    }
}
