/*
 * Stand-in for the organisation service's unit (com.neusoft.unieap.service.orgnization.model),
 * which cannot be had.
 */
package com.neusoft.unieap.service.orgnization.model;

public class Unit {

	private String id;

	public Unit(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
