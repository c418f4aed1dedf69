/*
 * Represents a hierarchical list position such as 1.2.3 as an immutable list of integers of at
 * least 1. The level is the component count minus one. Instances come from a starting level, from
 * explicit ints or from a dotted string, and the validating constructor rejects an empty list or
 * any value below 1. createNext derives the following number at a given level, and isParentOf
 * compares dotted string forms.
 */
package com.cydevia.ooxml.wml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListItemNumber {

	/**
	 * Holds at least one value, each at least 1. The stored list is unmodifiable, so getComponents
	 * hands out a read-only view.
	 */
	private List<Integer> components;
	
	/**
	 * Builds 1 repeated startingLevel + 1 times, so level 2 gives 1.1.1.
	 */
	public static ListItemNumber fromStartingLevel(int startingLevel) {
		if (startingLevel < 0) {
			throw new IllegalArgumentException("startingLevel is negative");
		}
		List<Integer> components = new ArrayList<Integer>();
		for (int i = 0; i <= startingLevel; ++i) {
			components.add(1);
		}
		return new ListItemNumber(components);
	}
	
	public static ListItemNumber fromComponents(int... components) {
		return new ListItemNumber(components);
	}
	
	/**
	 * Splits on literal dots. "1.x" fails parsing and is rethrown as IllegalArgumentException,
	 * while "1.0" parses but is rejected by the constructor.
	 */
	public static ListItemNumber fromString(String s) {
		List<Integer> components = new ArrayList<Integer>();
		try {
			for (String componentStr : s.split("\\.")) {
				components.add(Integer.parseInt(componentStr));
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid list item number string: " + s, e);
		}
		return new ListItemNumber(components);
	}
	
	private ListItemNumber(int... components) {
		this(toList(components));
	}
	
	private static List<Integer> toList(int[] array) {
		List<Integer> list = new ArrayList<Integer>();
		for (int value : array) {
			list.add(value);
		}
		return list;
	}

	private ListItemNumber(List<Integer> components) {
		if (components.size() < 1) {
			throw new IllegalArgumentException("components is empty");
		}
		this.components = new ArrayList<Integer>();
		for (int i : components) {
			if (i < 1) {
				throw new IllegalArgumentException("components contains invalid value: " + i);
			}
			this.components.add(i);
		}
		this.components = Collections.unmodifiableList(new ArrayList<Integer>(components));
	}
	
	public List<Integer> getComponents() {
		return components;
	}

	public Integer getLastComponent() {
		return components.get(getLevel());
	}
	
	public int getLevel() {
		return components.size() - 1;
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		for (int component : components) {
			if (s.length() > 0) {
				s.append(".");
			}
			s.append(component);
		}
		return s.toString();
	}

	/**
	 * Going deeper pads with 1s: 1.2 at level 3 becomes 1.2.1.1. At the same or a shallower level,
	 * the deeper parts are dropped and that level is incremented: 1.2.3 at level 1 becomes 1.3,
	 * and at level 0 it becomes 2.
	 */
	public ListItemNumber createNext(int level) {
		if (level < 0) {
			throw new IllegalArgumentException("level is less than 0");
		}
		List<Integer> nextComponents = new ArrayList<Integer>();
		if (level > getLevel()) {
			nextComponents.addAll(components);
			for (int i = 0; i < level - getLevel() - 1; ++i) {
				nextComponents.add(1);
			}
			nextComponents.add(1);
		} else {
			nextComponents.addAll(components.subList(0, level));
			nextComponents.add(components.get(level) + 1);
		}
		return new ListItemNumber(nextComponents);
	}

	@Override
	public int hashCode() {
		return components.hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ListItemNumber)) {
			return false;
		}
		ListItemNumber other = (ListItemNumber) obj;
		return components.equals(other.components);
	}
	
	/**
	 * The trailing dot keeps 1.1 from counting as the parent of 1.10, and equal numbers are not
	 * parents of each other.
	 */
	public boolean isParentOf(ListItemNumber other) {
		String s1 = this.toString() + ".";
		String s2 = other.toString() + ".";
		if (s2.startsWith(s1) && !s2.equals(s1)) {
			return true;
		}
		return false;
	}
	
}
