/*
 * Declares one method taking a source file and a long position.
 */
package de.cm.osm2po.primitives;

import java.io.File;

public interface Concatenable {

	public void concatFile(final File sourceFile, final long sourcePos);
	
}
