/*
 * Stand-in for the data resource manager's system entry (com.neusoft.drm.DrmSysManager), which
 * cannot be had. A data source registry read from the folder named by the system property
 * OP_SYS_PATH: see DataSourceOperator for the folder's format.
 */
package com.neusoft.drm;

import com.neusoft.drm.buildtime.DRMToolOperatorFactory;

public class DrmSysManager {

	private static DrmSysManager instance = new DrmSysManager();

	private DRMToolOperatorFactory factory = new DRMToolOperatorFactory();

	public static DrmSysManager getInstance() {
		return instance;
	}

	public DRMToolOperatorFactory getDRMToolOperatorFactory() {
		return factory;
	}
}
