/*
 * Turns a wiki page's table rows into a property-list XML payload, sends it to every configured
 * device host on a fixed port, and renders the devices' XML replies as HTML result tables.
 * doSending drives the run: it writes the formatter head, converts wiki rows to plist dicts, sends
 * one length-prefixed payload per host on parallel threads, and hands the replies to
 * displayTestResults. Reply parsing walks the XML tree depth-first and fills HtmlContents rows
 * through shared fields (keyValue, arguments, isTestFailed, htmlContentsList). The pass and fail
 * counters build up over all hosts in one run and feed the final TestSummary and the trailing
 * Exit-Code header.
 */
package fitnesse.responders.run;

import fit.FitServer;

import fitnesse.FitNesseContext;
import fitnesse.authentication.SecureOperation;
import fitnesse.authentication.SecureTestOperation;
import fitnesse.http.Response;
import fitnesse.responders.WebDriverJavaScriptAddKeyword;
import fitnesse.responders.editing.PropertiesResponder;
import fitnesse.responders.editing.SaveResponder;
import fitnesse.responders.run.formatters.BaseFormatter;
import fitnesse.responders.run.formatters.CompositeFormatter;
import fitnesse.responders.run.formatters.PageHistoryFormatter;
import fitnesse.responders.run.formatters.TestHtmlFormatter;
import fitnesse.responders.run.formatters.XmlFormatter;
import fitnesse.responders.testHistory.PageHistory;
import fitnesse.wiki.PageData;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;
import fitnesse.wiki.WikiPagePath;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class RemoteTestResponder extends TestResponder {
	/**
	 * Every host in the device list is contacted on this same port; only the host differs between
	 * connections.
	 */
	private static final int IPONE_PORT = 15001;

	protected static final String EMPTY = "";
	protected static final String WHITESPACE = " ";
	
	/**
	 * Without DOTALL, the dot stops at a line break, so each match runs from a '!' to the end of
	 * its line, giving one table row per match.
	 */
	protected static final String WIKI_TABLE_PATTERN = "!.*";
	/**
	 * Captures one cell: an optional leading pipe, then text free of '|' and '!', then a closing
	 * pipe. For "!|Touch|Btn|3|" the first attempt fails at '!' and the later finds yield "Touch",
	 * "Btn" and "3".
	 */
	protected static final String WIKI_TABLE_CONTENTS_PATTERN = "[\\|]?([^\\|\\!]*)\\|";
	protected static final String IMPORT_AUTOSCROLL = "<script src=\"/files/javascript/autoscroll.js\" type=\"text/javascript\"></script>";
	protected static final String IMPORT_TOOLTIP = "<script src=\"/files/javascript/tooltip.js\" type=\"text/javascript\"></script>";
	protected static final String RUN_VISIBLEDIVLAYER = "<script>VisibleDivLayer();</script>";
		
	/**
	 * Static, so listeners registered once are notified for every instance of this responder.
	 */
	protected static LinkedList<TestEventListener> eventListeners = new LinkedList<TestEventListener>();
	protected PageData data;
	protected CompositeFormatter formatters;
	private boolean isClosed = false;
	private boolean fastTest = false;
	private boolean remoteDebug = false;
	protected TestSystem testSystem;
	
	protected String wikiContents = EMPTY;
	protected String pageName = EMPTY;
	protected SaveResponder saveResponder = new SaveResponder();
	
	public static Logger logger = Logger.getRootLogger();
	
	protected List<HtmlContents> htmlContentsList = new ArrayList<HtmlContents>();
	/**
	 * Set once a reply row carries a lastResult and left set for the rest of that reply, so later
	 * rows are neither counted nor styled as passes.
	 */
	protected boolean isTestFailed = false;
	/**
	 * Filled from the device property in sendSocketData; displayTestResults depends on its order
	 * matching the order of the replies.
	 */
	protected String[] hostArray = null;

	// Responder parameter
	private Document doc = null;
	private List<String> htmlTableList = new ArrayList<String>();
	/**
	 * Lists the command keywords that the device accepts.
	 */
	private static List<String> commander = new ArrayList<String>();
	/**
	 * Gathers the HTML for every host in turn and is written out in one chunk after all hosts are
	 * processed.
	 */
	private String savedHtmlContent = "";
	/**
	 * The text of the most recent <key> element; it decides which field the next <string> fills.
	 */
	private String keyValue = "";
	/**
	 * Collects values under keys the row does not recognise, each followed by a comma that
	 * makeHtmlDictCase strips.
	 */
	private String arguments = "";
	private String receiveMsg = "";
	
	/**
	 * Positions in the cell list built by getHtmlElementList: cell 0 is the command, 1 the class
	 * name, 2 the monkey id and 3 the comma-separated arguments.
	 */
	private final int CLASS_NAME = 1;
	
	private final int COMMANDER = 0;
	private final int MONKEY_ID = 2;
	private final int ARGS = 3;
	/**
	 * Never reset within an instance, so the totals cover every host in the run.
	 */
	private int pass = 0;
	private int fail = 0;
	
	protected void setReceiveMsg(String receiveMsg) {
		this.receiveMsg = receiveMsg;
	}

	protected String getReceiveMsg() {
		return this.receiveMsg;
	}
	
	protected void setFail(int fail) {
		this.fail = fail;
	}
	
	protected int getFail() {
		return this.fail;
	}

	protected void setPass(int pass) {
		this.pass = pass;
	}
	
	protected int getPass() {
		return this.pass;
	}
	
	protected void setDoc(Document doc) {
		this.doc = doc;
	}

	protected Document getDoc() {
		return this.doc;
	}

	protected void setHtmlTableList(List<String> htmlTableList) {
		this.htmlTableList = htmlTableList;
	}
	
	protected List<String> getHtmlTableList() {
		return this.htmlTableList;
	}
	
	protected void setSavedHtmlContent(String savedHtmlContent) {
		this.savedHtmlContent = savedHtmlContent;
	}
	
	protected String getSavedHtmlContent() {
		return this.savedHtmlContent;
	}
	
	
	static {
		// Runs once when the class loads; the BasicConfigurator call at the end gives log4j a
		// console appender on the root logger.
		commander.add("Touch");
		commander.add("TouchLeft");
		commander.add("TouchRight");				
		commander.add("Switch");
		commander.add("Slide");
		commander.add("Scroll");
		commander.add("ScrollRight");
		commander.add("ScrollLeft");
		commander.add("ScrollUp");
		commander.add("ScrollDown");
		commander.add("Verify");
		commander.add("InputText");
		commander.add("Shake");
		commander.add("Move");
		commander.add("VScroll");
		commander.add("Pause");
		commander.add("WaitFor");
		BasicConfigurator.configure();
	}
	
	public RemoteTestResponder() {
		formatters = new CompositeFormatter();
	}
	
	/**
	 * One result row: each field is kept already wrapped in its table cell, except className,
	 * which gets its pass, fail or plain cell when the row is flushed.
	 */
	public class HtmlContents {
		private String command = "";
		private String className = "";
		private String monkeyId = "";
		private String arguments = "";
		
		/**
		 * True only when all four fields are still empty strings, that is, the rendering equals
		 * the bare table with an empty row.
		 */
		public boolean isEmpty() {
			String tableStart = "<table border=\"1\" cellspacing=\"0\">";
			String tableEnd = "</table></br>";
			if(toString().equals(tableStart + "<tr></tr>" + tableEnd + "\n")) {
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public String toString() {
			String tableStart = "<table border=\"1\" cellspacing=\"0\">";
			String tableEnd = "</table></br>";
			
			// Cells always appear in the order command, class name, monkey id, arguments, whatever
			// the key order in the reply.
			return tableStart
					+ "<tr>"
					+ getCommand() + getClassName() + getMonkeyId() + getArguments()
					+ "</tr>"
					+ tableEnd
					+ "\n";
		}
		
		protected void setCommand(String command) {
			this.command = wrappingIgnoreTD(command);
		}
		
		protected String getCommand() {
			return this.command;
		}
		
		protected void setClassName(String className) {
			this.className = className;
		}
		
		protected String getClassName() {
			return this.className;
		}

		protected void setMonkeyId(String monkeyId) {
			this.monkeyId = wrappingCommonTD(monkeyId);
		}
		
		protected String getMonkeyId() {
			return this.monkeyId;
		}
		
		protected void setArguments(String arguments) {
			this.arguments = wrappingCommonTD(arguments);
		}
		
		protected String getArguments() {
			return this.arguments;
		}
	}
	
	/**
	 * The device's lastResult is shown under a rule in the same cell as the class name.
	 */
	protected String wrappingFailTD(String html, String lastResult) {
		return "<td class='fail'>" + html + "<hr>" + lastResult + "</td>";
	}
	
	protected String wrappingPassTD(String html) {
		return "<td class='pass'>" + html + "</td>";		
	}

	protected String wrappingIgnoreTD(String html) {
		return "<td class='ignore'>" + html + "</td>";		
	}

	protected String wrappingCommonTD(String html) {
		return "<td>" + html + "</td>";
	}
	
	/**
	 * '&' is replaced first so the entities made by the later replacements are not escaped twice;
	 * "a<b&c" becomes "a&lt;b&amp;c".
	 */
	private String escapeHtml(String text) {
		return text.replace("&", "&amp;")
				   .replace("<", "&lt;")
				   .replace(">", "&gt;")
				   .replace("\"", "&quot;")
				   .replace("'", "&#39;");
	}
	
	/**
	 * Returns null rather than throwing when the reply cannot be parsed or is null; StringReader
	 * throws NullPointerException on null input, which the second catch handles.
	 */
	protected Document readDocument(String xml) {		 
		try {
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities or fetch external DTDs from device responses
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			return builder.build(new StringReader(xml));
		} catch (JDOMException e) {						
			e.printStackTrace();				
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		return null;
	}
	
	protected Socket socketConnection(String ipAddress, int port) throws UnknownHostException, IOException {
		return new Socket(ipAddress, port);
	}	
	
	/**
	 * Values are appended as given, so the caller decides what text goes between the tags.
	 */
	private StringBuffer addXml(StringBuffer xml, String tagName, String value) {
		return xml.append("<").append(tagName).append(">")
				  .append(value).append("</").append(tagName).append(">");
	}
	
	/**
	 * Throws when the table list is empty, so callers need at least one entry.
	 */
	private String getHtmlTableListLastValue() {
		return getHtmlTableList().get(getHtmlTableList().size()-1);
	}
	
	private void initArgs() {
		this.arguments = "";
	}
	
	/**
	 * Rebuilds one host's reply as HTML rows. isTestFailed is reset here so one host's failure
	 * does not mark the next host's rows.
	 */
	protected String convertIphoneXmlToHtmlAndDecorate(String socketResponse) throws Exception {
		this.isTestFailed = false;
		
		setDoc(readDocument(socketResponse));			
		if (getDoc() == null) {
			// A reply that cannot be parsed becomes a single failed row and adds one to the fail
			// count.
			return convertFailClassName(new HtmlContents(), "No readable response from the device").toString();
		}
		Element root = getDoc().getRootElement();							
		HtmlContents htmlContents = new HtmlContents();
		
		htmlContents = convertIphoneXmlToHtml(htmlContents, root);
		// The tree walk only flushes a row when the next dict begins, so this call flushes the
		// last row.
		makeHtmlDictCase(htmlContents);
		
		String result = "";
		for (HtmlContents tempHtmlContents : htmlContentsList) {
			result += tempHtmlContents;
		}
		
		// Clears the shared row list so the next host's reply starts empty.
		htmlContentsList.removeAll(htmlContentsList);
		
		return result;
	}
	
	/**
	 * Walks depth-first: a key records the field name, a dict flushes the current row and starts a
	 * fresh one, a string fills a field, and then the element's children are visited with the same
	 * running row.
	 */
	protected HtmlContents convertIphoneXmlToHtml(HtmlContents htmlContents, Element element) {
		List<?> childElements = element.getChildren();
		Iterator<?> iterator = childElements.iterator();
		Element temp = null;
		
		while(iterator.hasNext()) {
			temp = (Element) iterator.next();								
			if (temp.getName().equals("key")) {
				makeHtmlKeyCase(temp);
			}
			
			if (temp.getName().equals("dict")) {
				htmlContents = makeHtmlDictCase(htmlContents);		
			}
			
			if (temp.getName().equals("string")) {
				htmlContents = makeHtmlStringCase(htmlContents, temp);				
			}

			htmlContents = convertIphoneXmlToHtml(htmlContents, temp);
		}	
		return htmlContents;
	}	
	
	private void makeHtmlKeyCase(Element element) {
		keyValue = element.getValue();
	}

	/**
	 * Flushes the row built so far and always returns a fresh HtmlContents. The first dict in a
	 * reply flushes an empty row, which isEmpty filters out.
	 */
	protected HtmlContents makeHtmlDictCase(HtmlContents htmlContents) {
		if (!this.arguments.equals("")) {
			// Drops the trailing comma: collected values "a," and "b," give the cell "a,b".
			htmlContents.setArguments(this.arguments.substring(0, this.arguments.length()-1));
			initArgs();
		}
		
		if (!htmlContents.isEmpty()) {
			if (isTestFailed == false)  {
				htmlContents = convertPassClassName(htmlContents);
			} else {
				// A failed row already has its class name wrapped in a fail cell, so only rows
				// that are not yet wrapped get a plain cell.
				if (!htmlContents.getClassName().startsWith("<td")) {
					htmlContents = convertCommonClassName(htmlContents);				
				}
			}
						
			htmlContentsList.add(htmlContents);
		}
		
		return new HtmlContents();
	}
	
	/**
	 * The escaped value is routed by the preceding key. Values under "args" or any other key fall
	 * through to the argument list.
	 */
	protected HtmlContents makeHtmlStringCase(HtmlContents htmlContents, Element element) {
		String stringValue = escapeHtml(element.getValue());
		// A single space keeps the cell from being empty and stops the row from looking empty to
		// isEmpty.
		if (stringValue.equals("")) {
			stringValue = " ";
		}
		
		if (keyValue.equals("command")) {
			htmlContents.setCommand(stringValue);
			
		} else if (keyValue.equals("className")) {
			htmlContents.setClassName(stringValue);
			
		} else if (keyValue.equals("monkeyID")) {
			htmlContents.setMonkeyId(stringValue);
			
		} else if (keyValue.equals("lastResult")) {
			htmlContents = convertFailClassName(htmlContents, stringValue);
			// The failure is counted at once, and the flag changes how makeHtmlDictCase treats
			// this row and every later row.
			isTestFailed = true;
			
		} else {
			this.arguments += stringValue + ",";
		} 
		
		return htmlContents;
	}	

	private HtmlContents convertCommonClassName(HtmlContents htmlContents) {
		htmlContents.setClassName(wrappingCommonTD(htmlContents.getClassName()));
		return htmlContents;
	}

	private HtmlContents convertPassClassName(HtmlContents htmlContents) {
		htmlContents.setClassName(wrappingPassTD(htmlContents.getClassName()));
		setPass(++pass);
		return htmlContents;
	}

	private HtmlContents convertFailClassName(HtmlContents htmlContents, String lastResult) {
		htmlContents.setClassName(wrappingFailTD(htmlContents.getClassName(), lastResult));
		setFail(++fail);
		return htmlContents;
	}
	
	/**
	 * Builds one plist dict from a row's cells, chosen by how many cells there are.
	 * ["Touch","Btn","3"] gives className Btn, command Touch and monkeyID 3. A count of 1, 0 or
	 * more than 4 gives an empty "<dict></dict>".
	 */
	protected String decorateHtmlTableFormat(List<String> htmlElementList) {
		StringBuffer xml = new StringBuffer("<dict>");
		
		switch(htmlElementList.size()) {
		case 4:
			if (!htmlElementList.get(ARGS).equals("")) {
				xml = addXml(xml, "key", "args");
				xml.append("<array>");
				for(String arguments: getArgumentList(htmlElementList.get(ARGS))) {
					xml = addXml(xml, "string", arguments);
				}
				xml.append("</array>");
			}
			// falls through to add the remaining fields
		case 3:
			xml = addXml(xml, "key", "className");
			xml = addXml(xml, "string", htmlElementList.get(CLASS_NAME));
			xml = addXml(xml, "key", "command");
			xml = addXml(xml, "string", htmlElementList.get(COMMANDER));
			xml = addXml(xml, "key", "monkeyID");
			xml = addXml(xml, "string", htmlElementList.get(MONKEY_ID));
			break;

		case 2:
			xml = addXml(xml, "key", "className");
			xml = addXml(xml, "string", htmlElementList.get(CLASS_NAME));
			xml = addXml(xml, "key", "command");
			xml = addXml(xml, "string", htmlElementList.get(COMMANDER));
			break;
				
		case 1:
			break;
		}				
		xml.append("</dict>");
		return xml.toString();
	}
				
	/**
	 * A blank argument cell gives an array with one empty string.
	 */
	protected String[] getArgumentList(String argumentString) {
		return argumentString.split(",");
	}
			
	/**
	 * Swaps two positions in place by insert-then-remove. Tracing [a,b,c] with 0 and 2 gives
	 * [c,b,a]; either index order works.
	 */
	protected List<String> swapListWikiData(List<String> htmlElementList, int index1, int index2) {
		String tempListData = htmlElementList.get(index1);
		htmlElementList.add(index1, htmlElementList.get(index2));
		htmlElementList.remove(index1+1);
		htmlElementList.add(index2, tempListData);
		htmlElementList.remove(index2+1);
		return htmlElementList;
	}
	
	/**
	 * Inserts the value, wrapped in an ignore cell, just before the current last entry.
	 */
	protected void swapListHtmlData(String value) {
		String lastListData = getHtmlTableListLastValue();
		getHtmlTableList().remove(getHtmlTableList().size()-1);
		getHtmlTableList().add(wrappingIgnoreTD(value));
		getHtmlTableList().add(lastListData);		
	}
		
	protected String convertWikiToXmlAndDecorate(String contents) throws Exception {
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">");
		xml.append("<plist version=\"1.0\">");
		xml.append("<array>");
		
		Pattern pattern = Pattern.compile(WIKI_TABLE_PATTERN);
		Matcher matcher = pattern.matcher(contents);
		
		// Each '!' line becomes one dict in the array, in page order.
		while(matcher.find()) {
			xml.append(decorateHtmlTableFormat(getHtmlElementList(matcher.group())));
		}
		
		xml.append("</array>");
		xml.append("</plist>");
		
		return xml.toString();
	}
	
	/**
	 * A cell holding exactly one space becomes an empty string; other cells are kept verbatim,
	 * including any surrounding spaces.
	 */
	protected List<String> getHtmlElementList(String table) { 
		List<String> htmlElementList = new ArrayList<String>();
		Pattern pattern = Pattern.compile(WIKI_TABLE_CONTENTS_PATTERN);
		Matcher matcher = pattern.matcher(table);
		
		while(matcher.find()) {
			if (matcher.group(1).equals(WHITESPACE)) {
				htmlElementList.add(EMPTY);				
			} else {
				htmlElementList.add(matcher.group(1));				
			}
		}
		return htmlElementList;
	}

	/**
	 * Flags from the request can only switch debug modes on, never off. data must be set before
	 * sendPreTestNotification, because listeners receive it.
	 */
	@Override
	protected void doSending() throws Exception {		
		fastTest |= request.hasInput("debug");
		remoteDebug |= request.hasInput("remote_debug");
		
		data = page.getData();

		String contents = data.getContent();
		
		createFormatterAndWriteHead();
		sendPreTestNotification();
		WikiPagePath fullPath = page.getPageCrawler().getFullPath(page);
		String fullPathName = PathParser.render(fullPath);		
		
		List<MobileSocketSender> mobileSocketSenderList = new ArrayList<MobileSocketSender>();
		List<String> socketResponseList = null;
				
		// The hidden form fields and scripts are added only to the HTML response; XML output gets
		// none of them.
		if (false == response.isXmlFormat()) {
			contents = addWebDriverFixtureControler(contents, fullPathName);
		}
		
		contents = convertWikiToXmlAndDecorate(contents);
		// Reinterprets the UTF-8 bytes as ISO-8859-1 characters, one character per byte, so
		// contents.length() in makeSendListData counts UTF-8 bytes.
		contents = new String(contents.getBytes("UTF-8"), "ISO-8859-1");
				
		socketResponseList = sendSocketData(contents, fullPathName, mobileSocketSenderList);
		displayTestResults(socketResponseList);		
	}
	
	/**
	 * Adds the page text and path as hidden inputs plus the page scripts, and returns the contents
	 * unchanged.
	 */
	protected String addWebDriverFixtureControler(String contents, String fullPathName) throws Exception {
		// Single quotes are swapped for the section sign because the value attribute below is
		// delimited by single quotes.
		String hiddenContents = contents.replaceAll("'", "\u00a7");
		addToResponse("<input type='hidden' name='contents' value='"+hiddenContents+"'/>");
		addToResponse("<input type='hidden' name='pageName' value='"+fullPathName+"'/>");
		
		addToResponse(IMPORT_AUTOSCROLL);
		addToResponse(IMPORT_TOOLTIP);
		addToResponse(new WebDriverJavaScriptAddKeyword().toString());
		
		if (true == FitServer.enableSmartBox) {
			addToResponse(RUN_VISIBLEDIVLAYER);
		} 
		
		return contents;
	}

	/**
	 * Pairs each reply with hostArray by position, so the replies must arrive in host order. The
	 * summary uses the accumulated pass and fail counts.
	 */
	protected void displayTestResults(List<String> socketResponseList) throws Exception {
		int index = 0;
		String host;
		
		for (String socketResponse:socketResponseList) {
			host = hostArray[index++];
			savedHtmlContent += "<H3>Target Device : " + escapeHtml(host) + "</H3>";
			savedHtmlContent += convertIphoneXmlToHtmlAndDecorate(socketResponse);
		} 
		
		formatters.testOutputChunk(this.savedHtmlContent);
		
		if (false == response.isXmlFormat()) {
			formatters.allTestingCompleteNoRemoveStopElement(new TestSummary(pass, fail, 0, 0));
		} else {				
			formatters.testComplete(page, new TestSummary(pass, fail, 0, 0));
			formatters.allTestingComplete();
		}
		
		int exitCode = formatters.getErrorCount();

		// Clears the closed flag so closeHtmlResponse always writes the trailer and closes the
		// response here.
		isClosed = false;
		closeHtmlResponse(exitCode);		
	}
		
	/**
	 * Creates one sender thread per host, all sharing the same payload, and appends them to the
	 * caller's list.
	 */
	protected List<String> sendSocketData(String contents, String fullPathName, List<MobileSocketSender> mobileSocketSenderList) throws Exception, InterruptedException {
		List<String> socketResponseList = new ArrayList<String>();
		
		// Several devices can be listed in the property, separated by semicolons.
		hostArray = PropertiesResponder.getMobileDeviceValue(this.data).split(";");
		
		for (String host:hostArray) {
			mobileSocketSenderList.add(new MobileSocketSender(host, IPONE_PORT, makeSendListData(fullPathName, contents)));
		}
		
		// All threads start before any is joined, so the devices are contacted at the same time.
		for (MobileSocketSender mobileSocketSender:mobileSocketSenderList) {
			mobileSocketSender.start();
		}
		
		// Joining in list order keeps the replies in hostArray order, however fast each device
		// answers.
		for (MobileSocketSender mobileSocketSender:mobileSocketSenderList) {
			mobileSocketSender.join();
			socketResponseList.add(mobileSocketSender.getSocketResponse());
		}
		
		return socketResponseList;
	}

	/**
	 * Frames the payload as path length, path, contents length, contents.
	 */
	protected List<Object> makeSendListData(String fullPath, String contents) {
		List<Object> sendListData = new ArrayList<Object>();

		sendListData.add(fullPath.length());
		sendListData.add(fullPath);
		sendListData.add(contents.length());
		sendListData.add(contents);
		
		return sendListData;
	}
	
	/**
	 * Opens its own connection, sends the contents as one line and returns the first line of the
	 * reply, or null if the device closes first. The socket is closed even when the send or read
	 * throws.
	 */
	protected String sendSocketData(Socket socket, PrintWriter printWriter, BufferedReader bufferedReader, String host, int port, String contents) throws UnknownHostException, IOException {
		socket = new Socket(host, port);
		try {
			printWriter = new PrintWriter(socket.getOutputStream(), true);
			bufferedReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			printWriter.println(contents);
			return bufferedReader.readLine();
		} finally {
			socket.close();
		}
	}

	/**
	 * The formatters must all be added before writeHead so each one receives the head; the history
	 * formatter is added for both output types.
	 */
	@Override
	protected void createFormatterAndWriteHead() throws Exception {
		if (response.isXmlFormat())
			addXmlFormatter();
		else
			addHtmlFormatter();
		addTestHistoryFormatter();

		formatters.writeHead(getTitle());
	}
	
	@Override
	String getTitle() {
		return "Test Results";
	}



	@Override
	protected void addXmlFormatter() throws Exception {
		XmlFormatter.WriterFactory writerSource = new XmlFormatter.WriterFactory() {
			@Override
			public Writer getWriter(FitNesseContext context, WikiPage page,
					TestSummary counts, long time) {
				return makeResponseWriter();
			}
		};
		formatters.add(new XmlFormatter(context, page, writerSource));		
	}

	/**
	 * Each write encodes the fragment as UTF-8 and adds it straight to the response. flush and
	 * close do nothing, because closeHtmlResponse ends the response.
	 */
	@Override
	protected Writer makeResponseWriter() {
		return new Writer() {
			public void write(char[] cbuf, int off, int len) {
				String fragment = new String(cbuf, off, len);
				try {
					response.add(fragment.getBytes("UTF-8"));
				} catch (Exception e) {
					// Errors from response.add are rethrown unchecked, since this write method
					// declares no checked exceptions.
					throw new RuntimeException(e);
				}
			}

			public void flush() throws IOException {
			}

			public void close() throws IOException {
			}
		};
	}
	
	@Override
	void addHtmlFormatter() throws Exception {
		BaseFormatter formatter = new TestHtmlFormatter(context, page, context.htmlPageFactory) {
			@Override
			protected void writeData(String output) throws Exception {
				addToResponse(output);
			}
		};
		formatters.add(formatter);
	}

	@Override
	protected void addTestHistoryFormatter() throws Exception {
		HistoryWriterFactory writerFactory = new HistoryWriterFactory();
		formatters.add(new PageHistoryFormatter(context, page, writerFactory));
	}

	@Override
	protected void sendPreTestNotification() throws Exception {
		for (TestEventListener eventListener : eventListeners)
			eventListener.notifyPreTest(this, data);
	}

	@Override
	protected void performExecution() throws Exception {
		// Builds the single-page list and runs it through the shared formatters with the current
		// debug flags.
		List<WikiPage> test2run = new SuiteContentsFinder(page, null, root).makePageListForSingleTest();
		MultipleTestsRunner runner = new MultipleTestsRunner(test2run, context,
				page, formatters);
		runner.setFastTest(fastTest);
		runner.setDebug(isRemoteDebug());
		if (isEmpty(page))
			formatters.addMessageForBlankHtml();
		runner.executeTestPages();
	}

	private boolean isEmpty(WikiPage page) throws Exception {
		return page.getData().getContent().length() == 0;
	}

	@Override
	public SecureOperation getSecureOperation() {
		return new SecureTestOperation();
	}

	public static void registerListener(TestEventListener listener) {
		eventListeners.add(listener);
	}

	@Override
	public void setFastTest(boolean fastTest) {
		this.fastTest = fastTest;
	}

	@Override
	public boolean isFastTest() {
		return fastTest;
	}

	/**
	 * Output is dropped silently once the response has been closed.
	 */
	@Override
	public void addToResponse(byte[] output) throws Exception {
		if (!isClosed())
			response.add(output);
	}

	@Override
	public void addToResponse(String output) throws Exception {
		if (!isClosed())
			response.add(output);
	}

	/**
	 * Synchronized so the closed flag is seen the same way by every thread that writes output.
	 */
	@Override
	synchronized boolean isClosed() {
		return isClosed;
	}

	@Override
	synchronized void setClosed() {
		isClosed = true;
	}

	/**
	 * Runs once, guarded by the closed flag. The chunks must be closed before the Exit-Code
	 * trailer header is added and the trailer closed.
	 */
	@Override
	void closeHtmlResponse(int exitCode) throws Exception {
		if (!isClosed()) {
			setClosed();
			response.closeChunks();
			response.addTrailingHeader("Exit-Code", String.valueOf(exitCode));
			response.closeTrailer();
			response.close();
		}
	}

	@Override
	void closeHtmlResponse() throws Exception {
		if (!isClosed()) {
			setClosed();
			response.closeChunks();
			response.close();
		}
	}

	@Override
	boolean isRemoteDebug() {
		return remoteDebug;
	}

	@Override
	public Response getResponse() {
		return this.response;
	}
	
	/**
	 * Makes the history file's directories before opening it, so the first run for a page can
	 * write its history.
	 */
	public static class HistoryWriterFactory implements
			XmlFormatter.WriterFactory {
		@Override
		public Writer getWriter(FitNesseContext context, WikiPage page,
				TestSummary counts, long time) throws Exception {
			File resultPath = new File(PageHistory.makePageHistoryFileName(
					context, page, counts, time));
			File resultDirectory = new File(resultPath.getParent());
			resultDirectory.mkdirs();
			File resultFile = new File(resultDirectory, resultPath.getName());
			return new FileWriter(resultFile);
		}
	}
}
