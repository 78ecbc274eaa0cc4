/*
 * Shapes of a policy download in which each policy carries its properties as a name-to-value map;
 * GetPolicies.Response wraps each Policy in an AssignedPolicy.
 */
package com.renvoro.enterprise.beans;

import java.util.HashMap;
import java.util.List;

public class AtlasPolicies {

    public static class Response extends AbstractNetworkResponse {

        public String guid;

        public String name;

        public int revision;

        public String googleProjectId;

        public List<Policy> policies;
    }

    public static class Policy {

        public String guid;

        public String name;

        public String description;

        public Integer revision;

        public HashMap<String, String> properties;
    }



}
