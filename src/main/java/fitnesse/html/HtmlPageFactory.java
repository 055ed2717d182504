/*
 * Builds the fixed HTML opening and closing of a results page; the head's styles give the pass,
 * fail and ignore classes their colors.
 */
package fitnesse.html;

public class HtmlPageFactory {
	public String makeHead(String title) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>\n"
				+ "<style>.pass{background-color:#AAFFAA}.fail{background-color:#FFAAAA}.ignore{background-color:#FFFFAA}</style>\n"
				+ "</head><body><h1>" + title + "</h1>\n";
	}

	public String makeTail() {
		return "</body></html>\n";
	}
}
