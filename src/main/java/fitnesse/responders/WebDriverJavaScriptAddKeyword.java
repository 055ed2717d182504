/*
 * Renders a script that adds a text field and an Add Keyword button to the page. The button posts
 * the page's contents plus the typed row as pageContent to /<pageName>?responder=saveData, which
 * WikiServer hands to SaveResponder.
 */
package fitnesse.responders;

public class WebDriverJavaScriptAddKeyword {
	@Override
	public String toString() {
		// Section signs in the hidden contents field are turned back into apostrophes before the
		// post.
		return "<script type=\"text/javascript\">\n"
				+ "document.write(\"<p><input type='text' id='keyword' size='60' title='Row format: !|command|className|monkeyID|args|'/> "
				+ "<button onclick='addKeyword()'>Add Keyword</button></p>\");\n"
				+ "function addKeyword() {\n"
				+ "	var form = document.createElement('form');\n"
				+ "	form.method = 'post';\n"
				+ "	form.action = '/' + document.getElementsByName('pageName')[0].value + '?responder=saveData';\n"
				+ "	var content = document.createElement('input');\n"
				+ "	content.type = 'hidden';\n"
				+ "	content.name = 'pageContent';\n"
				+ "	content.value = document.getElementsByName('contents')[0].value.replace(/\\u00a7/g, \"'\")\n"
				+ "		+ '\\n' + document.getElementById('keyword').value;\n"
				+ "	form.appendChild(content);\n"
				+ "	document.body.appendChild(form);\n"
				+ "	form.submit();\n"
				+ "}\n"
				+ "</script>\n";
	}
}
