/*
 * Writes an updates.xml under hf-updates in a temporary root and checks the level that
 * UpdateUtil.getUpdateLevel reports for that root.
 */
package coldfusion.server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * updateLevel is static, so it is cleared by reflection before each test; otherwise a level
	 * kept from an earlier test could come back instead of the file's.
	 */
	@Before
	public void forgetKeptLevel() throws Exception {
		Field kept = UpdateUtil.class.getDeclaredField("updateLevel");
		kept.setAccessible(true);
		kept.set(null, null);
	}

	private String root(String levels) throws Exception {
		File dir = tmp.newFolder("hf-updates");
		Files.write(new File(dir, "updates.xml").toPath(), ("<updates>" + levels + "</updates>").getBytes("UTF-8"));
		return tmp.getRoot().getPath();
	}

	@Test
	public void highestLevelComparedAsNumbers() throws Exception {
		// Compared as text, "9" would beat "10"; expecting "10" from 9, " 10 " and 2 checks a
		// numeric comparison with the spaces trimmed.
		String root = root("<update><cfhf_updatelevel>9</cfhf_updatelevel></update><update><cfhf_updatelevel> 10 </cfhf_updatelevel></update><update><cfhf_updatelevel>2</cfhf_updatelevel></update>");
		assertEquals("10", UpdateUtil.getUpdateLevel(root));
	}

	@Test
	public void noUpdatesFileGivesZero() {
		assertEquals("0", UpdateUtil.getUpdateLevel(tmp.getRoot().getPath()));
	}

	@Test
	public void laterNonNumericLevelKeepsWhatWasFound() throws Exception {
		// The expected 3 means neither the x nor the 7 after it replaces the first level found.
		assertEquals("3", UpdateUtil.getUpdateLevel(root("<cfhf_updatelevel>3</cfhf_updatelevel><cfhf_updatelevel>x</cfhf_updatelevel><cfhf_updatelevel>7</cfhf_updatelevel>")));
	}
}
