package com.normetix.utils;

import com.normetix.wizards.WizardUtils;

public class CustomDistribution {

	// the app has no first settings screen
	public static boolean showFirstSettingScreen() {
		return false;
	}

	public static WizardUtils.WizardInfo getCustomDistributionWizard() {
		return new WizardUtils.WizardInfo("BASIC");
	}
}
