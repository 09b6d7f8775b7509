/*
 * Starts a background thread that clears ProtectionManager's shared error message, runs its
 * license check and then sleeps for the set interval, until destroy stops it. The constructor
 * configures the shared ProtectionManager instance. check starts a new thread, and destroy stops
 * only the latest one.
 */
package com.neusoft.form.protection;

public class CheckLicense {

	private ProtectionManager protectionManager;

	public CheckEvictor checkevictor;

	private long checkTimeInterval = 0;

	private volatile boolean cancelled = false;

	public CheckLicense(String licenseFolder, String licenseFileName,
			long checkTimeInterval, String formVersion) {
		protectionManager = ProtectionManager.getInstance();
		protectionManager.setLicenseFileName(licenseFileName);
		protectionManager.setLicenseFolder(licenseFolder);
		protectionManager.setFormVersion(formVersion);
		this.checkTimeInterval = checkTimeInterval;
	}

	public void check() {
		checkevictor = new CheckEvictor(this);
		checkevictor.start();
	}

	public void destroy() {
		if ((checkevictor != null) && checkevictor.isAlive()) {
			// Setting the flag before interrupting means the loop exits once the interrupted sleep
			// ends.
			checkevictor.cancel();
			checkevictor.interrupt();
		}
	}

	public static class CheckEvictor extends Thread {

		final CheckLicense license;

		public CheckEvictor(CheckLicense evictor) {
			this.license = evictor;
		}

		public void cancel() {
			license.cancelled = true;
		}

		public void run() {
			while (!license.cancelled) {
				long sleeptime = 0;
				synchronized (license) {
					sleeptime = license.checkTimeInterval;
				}
				// Every exception is dropped, including the InterruptedException from destroy; the
				// loop then checks the cancel flag again.
				try {
					synchronized (license) {
						//清除当前异常
						ProtectionManager.licenseExMsg = "";
						license.protectionManager.checkLicense();
						Thread.sleep(sleeptime);
					}
				} catch (Exception ex) {

				}
			}
		}

	}

}
