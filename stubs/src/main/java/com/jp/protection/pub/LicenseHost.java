/*
 * Stand-in for the licence library's licence host (the object that validates a licence file and
 * holds the licence it accepted), which cannot be had. Only the members the form engine calls.
 * It always refuses: it reads no key, makes no key, and validating any licence file fails with
 * a refusal message; getLicense() therefore stays null.
 */
package com.jp.protection.pub;

import java.io.File;
import java.security.GeneralSecurityException;

public class LicenseHost {

	/**
	 * Validates the licence file. Always refuses.
	 */
	public void validate(File licenseFile) throws GeneralSecurityException {
		throw new GeneralSecurityException(new StringBuffer("License refused: ")
				.append(licenseFile.getPath()).append(" is not a valid license file.").toString());
	}

	/**
	 * The licence accepted by validate; null, since none is ever accepted.
	 */
	public License getLicense() {
		return null;
	}
}
