/*
 * Merges the two policy download formats into one response, with each constructor copying what its
 * source provides and wrapping every source policy in an AssignedPolicy. Fields the source lacks
 * keep their defaults. A response built from AvalanchePolicies has null guid, name and
 * googleProjectId and a revision of 0. One built from AtlasPolicies has null actions and
 * afeRuntimePermission.
 */
package com.renvoro.enterprise.beans;

import java.util.ArrayList;

public class GetPolicies {

    public static class Response extends AbstractNetworkResponse {
        public ArrayList<AssignedPolicy> policies;

        public ArrayList<Action> actions;

        public String afeRuntimePermission;

        public String guid;

        public String name;

        public int revision;

        public String googleProjectId;

        public Response(AvalanchePolicies.Response response) {
            // A null source leaves every field at its default, including a null policies list.
            if (response != null) {
                policies = new ArrayList<AssignedPolicy>();
                // Copies the actions into a new list, or uses an empty one, so actions is non-null
                // whenever the source was.
                actions = response.actions != null ? new ArrayList<Action>(response.actions) : new ArrayList<Action>();
                afeRuntimePermission = response.afeRuntimePermission;
                if (response.policyList != null) {
                    for(AvalanchePolicies.Policy policy : response.policyList) {
                        AssignedPolicy assignedPolicy = new AssignedPolicy(policy);
                        policies.add(assignedPolicy);
                    }
                }
            }
        }

        public Response(AtlasPolicies.Response response) {
            if (response != null) {
                this.revision = response.revision;
                this.guid = response.guid;
                this.name = response.name;
                this.googleProjectId = response.googleProjectId;

                // policies is non-null even when the source lists no policies.
                this.policies = new ArrayList<AssignedPolicy>();
                if (response.policies != null) {
                    for(AtlasPolicies.Policy policy : response.policies) {
                        AssignedPolicy assignedPolicy = new AssignedPolicy(policy);
                        this.policies.add(assignedPolicy);
                    }
                }
            }
        }
    }

}
