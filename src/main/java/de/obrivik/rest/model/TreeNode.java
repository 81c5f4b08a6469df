package de.obrivik.rest.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a stored report's row hierarchy: the row data and the nodes below it.
 */
public class TreeNode<T> {
	public T data;
	public List<TreeNode<T>> children = new ArrayList<>();
}
