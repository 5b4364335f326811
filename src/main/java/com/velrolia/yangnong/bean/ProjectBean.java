package com.velrolia.yangnong.bean;

/**
 * A project of a tenant, as the project sheet of the login screen lists it.
 */
public class ProjectBean {

    private String name;
    private String tenantId;

    public String getName() {
        return name;
    }

    public String getTenantId() {
        return tenantId;
    }
}
