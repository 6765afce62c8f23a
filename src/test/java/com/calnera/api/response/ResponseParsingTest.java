/*
 * Parses literal XML with the JDK's SAX parser, using TreeParser as the content handler, then
 * checks getResult and getError. A status of true gives a TreeResponse of the nodes under result.
 * A status of false gives an error built from msg's code attribute and text. A root other than
 * result makes parsing throw.
 */
package com.calnera.api.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calnera.api.response.tree.TreeNode;
import com.calnera.api.response.tree.TreeParser;
import com.calnera.api.response.tree.TreeResponse;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** The stats server's XML replies as DownloadRunnable parses them: result, error, wrong root. */
public class ResponseParsingTest {

	@Test
	public void trueStatusGivesTheTreeOfTheResult() throws Exception {
		TreeParser parser = parse("<result status=\"true\"><msg upt=\"20261218120000\"><item>one</item></msg></result>");
		assertNull(parser.getError());
		TreeResponse tree = (TreeResponse) parser.getResult();
		// findNodesByName finds msg under the root, and its attributes and child text are read as
		// parsed.
		TreeNode msg = (TreeNode) tree.findNodesByName("msg").get(0);
		assertEquals("20261218120000", msg.getAttribute("upt"));
		assertEquals("one", ((TreeNode) msg.children.get(0)).text);
	}

	@Test
	public void falseStatusGivesAnErrorWithItsMessage() throws Exception {
		TreeParser parser = parse("<result status=\"false\"><msg code=\"400\">missing file part</msg></result>");
		assertNull(parser.getResult());
		// The error's code comes from the code attribute and its message from msg's text.
		assertEquals(400 + " missing file part", parser.getError().getCode() + " " + parser.getError().getMessage());
	}

	@Test(expected = SAXException.class)
	public void anotherRootIsRefused() throws Exception {
		parse("<html><body>result</body></html>");
	}

	/**
	 * Each call uses a new reader and parser; the parser keeps the outcome, so it is returned
	 * after parsing.
	 */
	private static TreeParser parse(String xml) throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		TreeParser parser = new TreeParser();
		reader.setContentHandler(parser);
		reader.parse(new InputSource(new StringReader(xml)));
		return parser;
	}
}
