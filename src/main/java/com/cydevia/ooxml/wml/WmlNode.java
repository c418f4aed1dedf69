package com.cydevia.ooxml.wml;

import javax.xml.bind.JAXBElement;

/**
 * Adds parent reference to objects in POJO docx4j model to link more WML model objects into a single tree.
 *
 * @param <T> The type of the model object
 */
public class WmlNode<T> {
	private T node;
	private WmlNode<?> parent;

	/**
	 * Every node wraps a non-null model object; the parent is null only for a root.
	 */
	private WmlNode(T node, WmlNode<?> parent) {
		if (node == null) {
			throw new IllegalArgumentException("node is null");
		}

		this.node = node;
		this.parent = parent;
	}

	public T getNode() {
		return node;
	}

	public WmlNode<?> getParent() {
		return parent;
	}

	/**
	 * A JAXBElement with a null value is rejected in the same way as a null node.
	 */
	public static WmlNode<?> create(Object node, WmlNode<?> parent) {
		// unwrap JAXBElement wrappers to the wrapped model object
		if (node instanceof JAXBElement<?>) {
			node = ((JAXBElement<?>) node).getValue();
		}
		return new WmlNode<>(node, parent);
	}
}
