/*
 * Checks a license file found by a folder and a file name, passing validation to the license
 * library's host object. checkLicense turns any failure into false instead of an exception, and
 * can copy the reason into a shared static field.
 */
package com.neusoft.form.protection;

import com.jp.protection.pub.LicenseHost;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 证书检查支持类：保存证书目录和文件名，通过证书库校验证书文件。
 */
public class FormProtectionSupport {
	private static Logger logger = Logger.getLogger("UniEAP_Form");

	/** 证书文件的存放目录 */
	private String licenseFolder = "";

	/** 证书文件名 */
	private String licenseFileName = "";

	/** 证书库的证书宿主 */
	private LicenseHost licenseHost = new LicenseHost();

	public void setLicenseFolder(String folder) {
		licenseFolder = folder;
	}

	public void setLicenseFileName(String fileName) {
		licenseFileName = fileName;
	}

	/**
	 * 校验证书文件，不抛出例外。
	 * @param record 为true时，把证书库拒绝的原因记入ProtectionManager.licenseExMsg
	 * @return 证书有效时返回true
	 */
	public boolean checkLicense(boolean record) {
		try {
			// The file name is resolved against licenseFolder, so both setters should run before
			// the check.
			licenseHost.validate(new File(licenseFolder, licenseFileName));
			return true;
		} catch (Exception ex) {
			// Only a recording call overwrites the shared message; the failure is logged either
			// way.
			if (record) {
				ProtectionManager.licenseExMsg = ex.getMessage();
			}
			logger.error(ex.getMessage());
			return false;
		}
	}

	public LicenseHost getLicenseHost() {
		return licenseHost;
	}
}
