package coldfusion;

/**
 * The server's main class. Here it only owns the resource bundle that holds the build date
 * (coldfusion/ColdFusion.properties), which Version reads.
 */
public class ColdFusion
{
}
