package coldfusion.util;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up texts in the resource bundle that belongs to a class: the properties file named after
 * the class, beside it on the class path (coldfusion/Version.properties for coldfusion.Version).
 */
public class RB
{
	public static String getString(Class owner, String key)
	{
		ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), Locale.getDefault(), owner.getClassLoader(),
				ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
		return bundle.getString(key);
	}
}
