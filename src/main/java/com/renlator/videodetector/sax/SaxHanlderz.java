/*
 * Builds an in-memory tree from an XML stream and lets callers search it. excute hands the stream
 * to a SAX parser with a fresh handler. As the parser fires callbacks, startElement links each new
 * node under the node on top of the parent stack, characters collects text, and endElement pops
 * the node and stores its text. The first element fills the preallocated root. XmlzNode then
 * filters nodes by name, text and attributes, over direct children or a whole subtree.
 */
package com.renlator.videodetector.sax;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxHanlderz extends DefaultHandler {

	// 存储当前节点的文本值
	private String tempValue = "";
	// 存储每节点信息
	private XmlzNode currNode;
	// 存储根节点
	private XmlzNode root;

	// 堆栈，用于存储所有父节点
	private Stack<XmlzNode> parents;
	/**
	 * Set true only in endDocument, so it stays false if parsing stops early with an exception.
	 */
	public boolean finish;

	public SaxHanlderz() {
		root = new XmlzNode();
		finish = false;
	}

	public static XmlzNode excute(InputStream is) throws Exception {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser = factory.newSAXParser();
		SaxHanlderz handler = new SaxHanlderz();
		parser.parse(is, handler);
		return handler.getRoot();
	}

	public XmlzNode getRoot() {
		return root;
	}

	public void startDocument() throws SAXException {
		// 建立Stack
		parents = new Stack<XmlzNode>();
		super.startDocument();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		if (parents.isEmpty()) {// 刚进入xml内容(根节点)
			currNode = root;
		} else {
			currNode = new XmlzNode();
			currNode.parent = parents.peek();
			currNode.parent.addChild(currNode);
		}
		parents.push(currNode);
		// Text before this element (indent, or the parent's own text) is not part of its value.
		tempValue = "";

		currNode.name = qName;
		// 获取属性内容
		if (attributes != null && attributes.getLength() > 0) {
			int len = attributes.getLength();
			for (int i = 0; i < len; i++) {
				currNode.addProperty(attributes.getQName(i),
						attributes.getValue(i));
			}
		}
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Stores only the text collected since the last child closed: for <a>x<b>y</b>z</a>, b
		// gets y and a gets z, and whitespace after a child counts as the parent's text.
		currNode = parents.pop();
		currNode.value = tempValue;
		tempValue = "";
		currNode = null;
		super.endElement(uri, localName, qName);
	}

	public void endDocument() throws SAXException {
		finish = true;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		tempValue += new String(ch, start, length);
		super.characters(ch, start, length);
	}

	public static class XmlzNode {
		// 父节点
		public XmlzNode parent;
		// 子节点
		public ArrayList<XmlzNode> children;
		// 名称
		public String name;
		// 值
		public String value;
		// 属性
		public HashMap<String, String> properties;

		public XmlzNode() {
			properties = new HashMap<String, String>();
			children = new ArrayList<XmlzNode>();
		}

		public void addChild(XmlzNode child) {
			children.add(child);
		}

		public void addProperty(String name, String value) {
			properties.put(name, value);
		}

		public String getProperty(String name) {
			return properties.get(name);
		}

		public XmlzNode getChild(int postion) {
			// Returns null when the position is at or past the end of the child list.
			return postion < children.size() ? children.get(postion) : null;
		}

		/**
		 * A null node never matches, and a null or empty value accepts any node text. Attribute
		 * entries with a null or empty value are skipped. Every other entry must be on the node
		 * with an equal value, and extra node attributes are ignored, so {id=3, cls=""} matches
		 * any node with id=3. With IgnoreCase a null name accepts any name; without it a null name
		 * never matches.
		 */
		private boolean isEqualsz(XmlzNode xmlzNode, String name,
				String value, HashMap<String, String> properties,
				boolean IgnoreCase) {
			if (xmlzNode == null)
				return false;// 自己不存在
			if (IgnoreCase) {// 忽略大小写
				if (name != null && !name.equalsIgnoreCase(xmlzNode.name))// 名称不合法
					return false;
				if ((value == null || "".equalsIgnoreCase(value))
						|| value.equalsIgnoreCase(xmlzNode.value)) {// 值为空|值合法
					if (properties != null && properties.size() != 0) {// 检测属性
						String valueTemp = null;
						for (Map.Entry<String, String> entryTemp : properties
								.entrySet()) {// 遍历属性
							if (entryTemp.getValue() == null
									|| "".equalsIgnoreCase(entryTemp.getValue())) {
								continue;// 空属性
							} else {
								valueTemp = xmlzNode
										.getProperty(entryTemp.getKey());
								if (valueTemp == null
										|| !valueTemp.equalsIgnoreCase(entryTemp
												.getValue())) {
									return false;// 不存在||属性值不合法
								}
							}
						}
					}
				} else {
					return false;/* 值不合法 */
				}
			} else {
				if (xmlzNode.name.equals(name)) {
					if ((value == null || "".equals(value))
							|| value.equals(xmlzNode.value)) {
						if (properties != null && properties.size() != 0) {// 检测属性
							String valueTemp = null;
							for (Map.Entry<String, String> entryTemp : properties
									.entrySet()) {// 遍历属性
								if (entryTemp.getValue() == null
										|| "".equals(entryTemp.getValue())) {
									continue;// 空属性
								} else {
									valueTemp = xmlzNode
											.getProperty(entryTemp.getKey());
									if (valueTemp == null
											|| !valueTemp.equals(entryTemp
													.getValue())) {
										return false;// 不存在||属性值不合法
									}
								}
							}
						}
					} else {
						return false;/* 值不合法 */
					}
				} else {
					return false;/* 名称不合法 */
				}
			}
			return true;
		}

		/**
		 * Checks only direct children, in document order, and returns an empty list, never null,
		 * when nothing matches.
		 */
		public ArrayList<XmlzNode> selectChild(String name, String value,
				HashMap<String, String> properties, boolean IgnoreCase) {
			ArrayList<XmlzNode> nodeList = new ArrayList<SaxHanlderz.XmlzNode>();
			if (children != null && children.size() > 0)
				for (XmlzNode xmlzNode : children) {
					if (isEqualsz(xmlzNode, name, value, properties, IgnoreCase))
						nodeList.add(xmlzNode);
				}
			return nodeList;
		}

		/**
		 * Walks the subtree depth-first, testing this node before its children, so results come
		 * out in document order.
		 */
		public ArrayList<XmlzNode> selectChildren(String name, String value,
				HashMap<String, String> properties, boolean IgnoreCase) {
			ArrayList<XmlzNode> nodeList = new ArrayList<SaxHanlderz.XmlzNode>();
			if (isEqualsz(this, name, value, properties, IgnoreCase))
				nodeList.add(this);
			if (children != null && children.size() > 0) {
				ArrayList<XmlzNode> nodes;
				for (XmlzNode xmlzNode : children) {
					nodes = xmlzNode.selectChildren(name, value, properties,
							IgnoreCase);
					if (nodes != null && nodes.size() > 0) {
						nodeList.addAll(nodes);
					}
				}
			}
			return nodeList;
		}

	}
}
