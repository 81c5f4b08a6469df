/*
 * Represents a labelled option value; equality and hashing use only value, while ordering uses
 * sortValue when it is set and label otherwise.
 */
package de.obrivik.rest.model;

public class Item implements Comparable<Item>{
	public String label;
	public String value;
	public boolean selected = false;
	public String sortValue="";
	
	// constructor
	public Item(String l, String v) {
		label = l;
		value = v;
	}
	
	// constructor
	public Item(String l, String v, String sv) {
		label = l;
		value = v;
		sortValue=sv;
	}
	
		
	public Item(String v) {
		value = v;
	}
	
	public Item() {}
	
	@Override
	public boolean equals(Object o) {
		
		if (o == this) {
			return true;
		}
		
		if (!(o instanceof Item)) {
			return false;
		}
		
		Item it = (Item) o;
		// An item with a null value equals only itself, which matches the identity hash used for
		// such items below.
		if (value != null && value.equals(it.value)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public int compareTo(Item another) {
		
		boolean thisHasSortValue = sortValue != null && !sortValue.isEmpty();
		boolean otherHasSortValue = another.sortValue != null && !another.sortValue.isEmpty();
		
		String thisSort = thisHasSortValue ? sortValue : label;
		String otherSort = otherHasSortValue ? another.sortValue : another.label;
		
		// Comparison is case-sensitive only when neither side has a sortValue; otherwise case is
		// ignored, so B precedes a in the first case but follows it in the second.
		if (!thisHasSortValue && !otherHasSortValue) {
			return thisSort.compareTo(otherSort);
		} else {
			return thisSort.compareToIgnoreCase(otherSort);			
		}		
	}

	@Override
	public int hashCode() {	
		return value != null ? value.hashCode() : super.hashCode();
	}
			
}
