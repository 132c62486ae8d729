/*
 * Prints the result of PurviewTypeComparator comparing the AUDIT and SAVE purview types for the
 * METRIC_REPORT resource type.
 */
package bof.catalogtree;

import java.io.IOException;

public class Test {

	public static void main(String[] args) throws IOException {
		System.out.println(PurviewTypeComparator.getInstance().compare("METRIC_REPORT", PurviewType.valueOf("AUDIT"), PurviewType.valueOf("SAVE")));
	}
}
