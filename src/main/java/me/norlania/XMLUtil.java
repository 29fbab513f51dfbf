/*
 * Parses an XML string whose root is the diagram element and reads what that element holds. One
 * method reports whether it has element children. The other returns those children written back as
 * XML, or the root's text when there are none. Each public method parses the string afresh through
 * parse, so no state is kept between calls.
 */
package me.norlania;

import java.io.StringReader;
import java.io.StringWriter;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 读取Drawio导出中diagram元素的内容
 */
public class XMLUtil {

	// diagram元素含有子元素（未压缩导出）时返回true
	public static boolean hasChildren(String xml) throws Exception {
		// getElementsByTagName("*") matches every descendant element, so any element child makes
		// the count non-zero, while text alone gives zero.
		return parse(xml).getElementsByTagName("*").getLength() > 0;
	}

	// 无子元素时返回diagram的文本（压缩数据），否则把子元素写回XML（不带XML声明）
	public static String extractDiagramText(String xml) throws Exception {
		Element diagram = parse(xml);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		NodeList nodes = diagram.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			// Only element nodes are written, all into the same writer; text or whitespace between
			// them is dropped.
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				transformer.transform(new DOMSource(nodes.item(i)), new StreamResult(out));
			}
		}
		// An empty buffer means no element child was written, so the root's concatenated text is
		// returned instead.
		return out.getBuffer().length() > 0 ? out.toString() : diagram.getTextContent();
	}

	private static Element parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}
}
