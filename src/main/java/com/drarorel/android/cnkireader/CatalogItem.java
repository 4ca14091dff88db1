/*
 * Turns the engine's XML outline into a tree of CatalogItem nodes. fromXML parses the bytes with
 * DOM, and readItems walks one level of Item elements at a time, calling itself for each item's
 * children. The nesting is stored as first-child and next-sibling links rather than as lists.
 */
package com.drarorel.android.cnkireader;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One node of the document outline: Child is its first child, Sibling the next node on its level.
 * Page is 1-based; x and y are page units (1/7200 inch) from the page's top-left corner.
 */
public class CatalogItem {
	public String Title;
	public int Page;
	public int x, y;
	public CatalogItem Child;
	public CatalogItem Sibling;

	/**
	 * Reads the engine's outline, Catalog > Item elements with Title, Page, X and Y attributes,
	 * children nested in their item. Returns the first top-level item, or null when the outline
	 * is empty or cannot be read.
	 */
	public static CatalogItem fromXML(byte[] xml) {
		try {
			DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document doc = docBuilder.parse(new ByteArrayInputStream(xml));
			return readItems(doc.getDocumentElement());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the first Item element directly under parent and chains the rest through Sibling in
	 * document order. Text nodes such as whitespace, and elements with other names, are skipped.
	 * Returns null when parent has no Item child, which also ends the recursion.
	 */
	private static CatalogItem readItems(Node parent) {
		CatalogItem first = null;
		CatalogItem last = null;
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE || !node.getNodeName().equals("Item")) {
				continue;
			}
			Element e = (Element) node;
			CatalogItem item = new CatalogItem();
			item.Title = e.getAttribute("Title");
			item.Page = toInt(e.getAttribute("Page"));
			item.x = toInt(e.getAttribute("X"));
			item.y = toInt(e.getAttribute("Y"));
			// Depth-first: an item's whole subtree is built before its next sibling is read.
			item.Child = readItems(e);
			// first is kept for the return value, and last is kept so each new item is appended in
			// constant time.
			if (first == null) {
				first = item;
			} else {
				last.Sibling = item;
			}
			last = item;
		}
		return first;
	}

	/**
	 * Surrounding whitespace is trimmed, so " 12 " gives 12. A missing or non-numeric attribute,
	 * such as Page="abc", gives 0 instead of failing the whole outline.
	 */
	private static int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
