/*
 * Stand-in for the organisation service's unit service
 * (com.neusoft.unieap.service.orgnization.service), which cannot be had. The form engine calls
 * none of its members.
 */
package com.neusoft.unieap.service.orgnization.service;

public interface IUnitService {
}
