/*
 * Reads a page's MobileDevice property; jdom gives null when that element is absent.
 */
package fitnesse.responders.editing;

import fitnesse.wiki.PageData;

public class PropertiesResponder {
	public static String getMobileDeviceValue(PageData data) throws Exception {
		return data.getProperty("MobileDevice");
	}
}
