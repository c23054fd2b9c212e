/*
 * Checks that Version's getters read the bundle values and that setProductVersion replaces the
 * version string until it is set back.
 */
package coldfusion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class VersionTest {
	@Test
	public void readsTheBundlesAndBuildsTheVersionString() {
		assertEquals("ColdFusion Server", Version.getProductName());
		assertEquals("1000", Version.getBuild());
		assertEquals("10,0,0,1000", Version.getVersionString());
		assertEquals("17-Dec-2026", Version.getBuildDate());
		assertEquals("10,0,0,1000", Version.getBaseVersion());
		assertEquals("10", Version.getMajor());
		Version.setProductVersion("10,0,1,2");
		assertEquals("10,0,1,2", Version.getVersionString());
		// Restores the bundle's value so later tests in the same JVM see it again.
		Version.setProductVersion("10,0,0,1000");
	}
}
