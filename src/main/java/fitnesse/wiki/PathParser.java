/*
 * Joins a path's names with dots, so [A, B] gives A.B.
 */
package fitnesse.wiki;

public class PathParser {
	public static String render(WikiPagePath path) {
		return String.join(".", path.getNames());
	}
}
