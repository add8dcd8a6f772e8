/*
 * Holds WizardInfo, which carries only a wizard id string.
 */
package com.normetix.wizards;

public class WizardUtils {

	public static class WizardInfo {
		public String id;

		public WizardInfo(String id) {
			this.id = id;
		}
	}
}
