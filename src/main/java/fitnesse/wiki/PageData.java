/*
 * Reads and writes a page's files in its directory: content.txt as UTF-8 text, overwritten whole
 * on every save, and single properties from properties.xml, where the root element's child of the
 * given name supplies the value.
 */
package fitnesse.wiki;

import java.io.File;
import java.nio.file.Files;

import org.jdom.input.SAXBuilder;

public class PageData {
	private File directory;

	public PageData(File directory) {
		this.directory = directory;
	}

	public String getContent() throws Exception {
		return new String(Files.readAllBytes(new File(directory, "content.txt").toPath()), "UTF-8");
	}

	public void setContent(String content) throws Exception {
		Files.write(new File(directory, "content.txt").toPath(), content.getBytes("UTF-8"));
	}

	public String getProperty(String name) throws Exception {
		return new SAXBuilder().build(new File(directory, "properties.xml")).getRootElement().getChildText(name);
	}
}
