/*
 * Holds one static, process-wide switch that starts off false.
 */
package fit;

public class FitServer {
	public static boolean enableSmartBox = false;
}
