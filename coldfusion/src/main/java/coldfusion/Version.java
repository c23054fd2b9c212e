/*
 * Exposes the server's product name and version parts as static values. Major, minor and service
 * pack are fixed constants, while the build number, build date and base version are read through
 * RB when the class loads. A static initializer joins the parts into a comma-separated version
 * string, which setProductVersion can later replace for every caller.
 */
package coldfusion;

import coldfusion.util.RB;

public class Version
  {
    private static final String product_name = "ColdFusion Server";
    private static final String major = "10";
    private static final String minor = "0";
    private static final String service_pack = "0";
    private static final String build = RB.getString(Version.class, "coldfusion.version");
    /**
     * The build date is looked up with ColdFusion.class as the key class, unlike the other bundle
     * values here, which use Version.class.
     */
    private static final String build_date = RB.getString(ColdFusion.class,"coldfusion.builddate");
    private static String version_string;
    private static final String baseVersion = RB.getString(Version.class, "coldfusion.baseversion");

    static {
    		//Sanity check of the bootstrap version against the jar version
    		String bootstrapVersion = "1000";
    		// Static initializers run in textual order, so build is already set here. With a build
    		// value of, say, 1234, the result is "10,0,0,1234".
    		version_string = new StringBuffer(major).append(",").append(minor).append(",").append(service_pack).append(",").append(build).toString();
        if (!"1000".equals(bootstrapVersion))
        	System.err.println("ERROR: CFMX bootstrap version does not match cfusion.jar version");
    }

    public static String getProductName()
    {
      return product_name;
    }

    public static String getVersionString()
    {
      // Returns the composed string unless setProductVersion has since replaced it.
      return version_string;
    }

    public static String getBuild()
    {
      return build;
    }

    public static String getBuildDate()
     {
       return build_date;
     }

    public static String getMajor()
    {
      return major;
    }

    public static String getMinor()
    {
      return minor;
    }

    public static String getServicePack()
    {
      return service_pack;
    }

    public static String getBaseVersion()
    {
      return baseVersion;
    }

	public static void setProductVersion(String versionString)
	{
		version_string = versionString;
	}

}
