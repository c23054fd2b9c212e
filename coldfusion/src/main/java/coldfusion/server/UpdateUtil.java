/*
 * Finds the highest update level recorded in hf-updates/updates.xml under a root directory and
 * caches it in a static field. The file is read as UTF-8 text and parsed to a DOM with external
 * entities disabled. The text of every cfhf_updatelevel element is then compared as an integer.
 * Any exception is swallowed, and "0" is returned whenever no level has been cached.
 */
package coldfusion.server;

import coldfusion.tagext.io.FileUtils;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UpdateUtil
{
private static String updateLevel = null;
private static final String UPDATES_DIR = "hf-updates";
private static final String UPDATES_INFO_XML = "updates.xml";

public static String getUpdateLevel(String rootDir)
{
	// The cache is filled only when a positive level is found. Until then each call re-reads the
	// file, and after a success the rootDir of later calls is ignored.
	if(updateLevel == null)
	{
		String updateInfoFilePath = rootDir + File.separator + UPDATES_DIR + File.separator + UPDATES_INFO_XML;
		try
		{
			String content = FileUtils.readFile(updateInfoFilePath, "UTF-8");
			InputSource source = new InputSource(new StringReader(content));
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the updates file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(source);
			NodeList nodes = doc.getElementsByTagName("cfhf_updatelevel");
			if(nodes != null)
			{
				//latest update level will be highest value among all update levels
				int highestLevel = 0;
				String updateLevelStr = null;

				for (int i = 0; i < nodes.getLength(); i++)
				{
					Node node = nodes.item(i);
					// An element with no child node makes getFirstChild return null. The resulting
					// exception ends the search, and a non-numeric value does the same.
					updateLevelStr = node.getFirstChild().getNodeValue().trim();
					int level = Integer.parseInt(updateLevelStr);
					// Levels of zero or below never beat the start value, so they leave
					// updateLevel unset. For example, values 3, 7 and 5 yield "7".
					if(level > highestLevel)
					{
						highestLevel = level;
						// The field is written at each new maximum, so a failure on a later
						// element leaves the earlier maximum cached.
						updateLevel = updateLevelStr;
					}
				}
			}
		}
		catch (Exception e)
		{
			//Do nothing
		}
	}
	// Yields "0" when the file is missing or unparseable or holds no positive level.
	return (updateLevel != null ? updateLevel : "0");
}

}
