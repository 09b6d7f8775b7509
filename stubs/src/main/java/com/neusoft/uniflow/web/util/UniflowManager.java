/*
 * Stand-in for the workflow engine's web entry point (com.neusoft.uniflow.web.util.UniflowManager),
 * which cannot be had. A plain in-memory workflow engine: one session for the whole
 * application, holding the work items by id (see NWSession).
 */
package com.neusoft.uniflow.web.util;

import com.neusoft.uniflow.api.NWSession;

public class UniflowManager {

	/**
	 * 引擎会话，整个应用共用一个
	 */
	private static NWSession session = new NWSession();

	public static NWSession getNWSession() throws Exception {
		return session;
	}
}
