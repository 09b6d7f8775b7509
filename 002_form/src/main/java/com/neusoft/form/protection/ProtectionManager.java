/*
 * Keeps one shared instance that checks the license through FormProtectionSupport and stores any
 * failure text in the static licenseExMsg. Callers set the license folder, file name and form
 * version, then call checkLicense. If the support object accepts the license, checkLicense
 * compares the form version with the license's form.version property and, for a deployment
 * license, counts stored form templates against the form.template limit. Each property read calls
 * getLicense, which fetches the license again from the support object's host.
 */
package com.neusoft.form.protection;

import com.jp.protection.pub.License;
import com.neusoft.form.engine.persist.FormPersitentManager;

import java.util.List;

import org.apache.log4j.Logger;

public class ProtectionManager {
	private static Logger logger = Logger.getLogger("");
	private FormProtectionSupport fps = new FormProtectionSupport();
	public static String licenseExMsg = "";
	private int fTemplatesCount = 0;
	private License license;
	private String f_v = "";
	private static ProtectionManager instance = null;

	private ProtectionManager(){
	}
	
	public static ProtectionManager getInstance(){
		if(instance==null){
			instance = new ProtectionManager();
		}
		return instance;
	}

	public void setLicenseFolder(String folder) {
		// A null or empty folder is ignored, so the support object keeps the folder it already
		// has.
		if (folder == null || folder.equals("")) {
		} else {
			fps.setLicenseFolder(folder);
		}
	}

	public void setLicenseFileName(String fileName) {
		if (fileName == null || fileName.equals("")) {
		} else {
			fps.setLicenseFileName(fileName);
		}
	}

	public void setFormVersion(String formVersion) {
		f_v = formVersion;
	}

	public FormProtectionSupport getFormProtectionSupport() {
		return fps;
	}

	public void checkLicense() {
		if (fps.checkLicense(true)) {
			if (f_v.equalsIgnoreCase(getProperty("form.version", "")))
			{	
				String licenseType = getProperty("common.type", "development");
				if (licenseType.equals("deployment")) {
					check_template();
				}
			} else {
				licenseExMsg =Encipher.DecodePasswd("")+" "+f_v;
				logger.error(licenseExMsg);
			}
		}
	}

	public License getLicense() {
		license = fps.getLicenseHost().getLicense();
		return license;
	}

	public String getProperty(String propName, String defaultValue) {
		return getLicense().getProperty(propName, defaultValue);
	}

	public boolean check_template() {
		try {
			List list = FormPersitentManager.getFormReader(
					"com.neusoft.form.engine.persist.DefaultFormModelReader").getFormIDList();
			if (list != null) {
				// If the reader returns null, the count from an earlier call is kept.
				fTemplatesCount = list.size();
			}

			String ftCounts = getProperty("form.template", "10");
			// With the default limit "10", ten stored forms pass, while eleven set licenseExMsg
			// and log it.
			if (fTemplatesCount <= Integer.parseInt(ftCounts)) {
				return true;
			} else {
				licenseExMsg = Encipher.DecodePasswd("");
				logger.error(licenseExMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return true;
		}
		return false;
	}
}
