/*
 * Stand-in for the organisation service's business role (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had.
 */
package com.neusoft.unieap.service.orgnization.model;

public class BusinessRole {

	private String id;
	private String name;
	private String description;

	public BusinessRole(String id, String name, String description) {
		this.id = id;
		this.name = name;
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}
