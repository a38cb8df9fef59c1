package ch.admin.smclient.web;

import org.dom4j.Element;

/**
 * One field of a message document as the message view lists it: its depth in the tree, its name
 * and its text, with the element it was read from (the order, level * 1000, is not kept).
 */
public class TreeElement {

	private final int level;
	private final String name;
	private final String value;
	private final Element element;

	public TreeElement(int level, int order, String name, String value, Element element) {
		this.level = level;
		this.name = name;
		this.value = value;
		this.element = element;
	}

	public int getLevel() {
		return level;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public Element getElement() {
		return element;
	}
}
