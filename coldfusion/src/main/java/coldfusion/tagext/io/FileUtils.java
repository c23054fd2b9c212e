package coldfusion.tagext.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils
{
	/**
	 * Reads the whole file as text in the given encoding. A missing file throws.
	 */
	public static String readFile(String path, String encoding) throws IOException
	{
		return new String(Files.readAllBytes(Paths.get(path)), encoding);
	}
}
