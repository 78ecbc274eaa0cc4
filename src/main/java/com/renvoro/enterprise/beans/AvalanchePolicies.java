/*
 * Shapes of a policy download that also carries actions and a runtime permission string, with each
 * policy holding its properties as a list of name/value pairs.
 */
package com.renvoro.enterprise.beans;

import java.util.List;

public class AvalanchePolicies {

    public static class Response extends AbstractNetworkResponse {

        public List<Action> actions;

        public List<Policy> policyList;

        public String afeRuntimePermission;
    }

    public static class Policy {

        public Integer id;

        public Integer priority;

        public String immutableId;

        public String name;

        public String description;

        public Integer revision;

        public List<Property> properties;
    }

    /**
     * One name/value pair, copied field by field into AssignedPolicyProperty.
     */
    public static class Property {

        public String name;

        public String value;

        public Property() {

        }
    }

}
