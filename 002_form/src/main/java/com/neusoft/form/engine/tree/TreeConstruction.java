/*
 * Builds a TreeModel from flat rows. Each row map is walked along the path levels after the first,
 * adding a child at each level under the node from the previous level; because addChild reuses a
 * child with the same id, rows that share leading ids merge into one branch. The first path
 * element gives the root's id and name, or a fixed localized label is used for both when the path
 * is empty.
 */
package com.neusoft.form.engine.tree;

import com.neusoft.form.engine.elements.DataTree;

import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

public class TreeConstruction {
	private TreeModel model = new TreeModel();
	private static ResourceBundle bundle = 
		ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");
	   
	public TreeConstruction(List treeList, Vector path) {
		TreeModel.Node root; 
		if (path.size() == 0){//没有树的结构，使用固定的根节点
			root = model.addNode(null, bundle.getString("text.datatree"), bundle.getString("text.datatree"));
		} else {
			DataTree.Node pnode = (DataTree.Node) path.get(0);
			root = model.addNode(null, pnode.id, pnode.name);
		}
		
		TreeModel.Node parent = root;
		if (treeList != null)
			for (int i=0; i<treeList.size(); i++) {
				Map map = (Map) treeList.get(i);
				// Starts at 1 because path element 0 became the root; a missing or empty id ends
				// this row, so its deeper levels are not added.
				for (int j=1; j<path.size(); j++) {
					DataTree.Node node = (DataTree.Node) path.get(j);
					Object id = map.get(node.id);
					id = (id == null) ? "" : id;
					if (id.equals(""))
						break;
					Object text = map.get(node.name);
					text = (text == null) ? "" : text;
					parent = model.addNode(parent, id.toString(), text.toString());
				}
				// Reset so the next row starts again from the root.
				parent = root;
			}
	}
	
	public TreeModel getModel() {
		return this.model;
	}
}
