/*
 * Supplies the program's version as a constant string from getVersion.
 */
package de.cm.osm2po;

public class Version {

	public static String getVersion() {
		return "5.0.0";
	}
}
