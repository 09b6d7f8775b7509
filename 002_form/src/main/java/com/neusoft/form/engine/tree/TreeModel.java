/*
 * Builds an in-memory tree of id/text nodes and writes it out as nested node and elements markup
 * through a FormWriter. TreeModel holds only the root; addNode with a null parent creates the
 * root, otherwise it hands off to the parent's addChild. Each Node keeps its children twice, in an
 * id-keyed Hashtable for lookup and in an id list for order, so output follows insertion order.
 */
package com.neusoft.form.engine.tree;

import com.neusoft.form.engine.util.FormWriter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TreeModel implements Serializable {
    private static final long serialVersionUID = 3258408447882835511L;
    private Node root;
	
	/**
	 * A null parent builds a new root and replaces any earlier tree, including all of its nodes.
	 */
	public Node addNode(Node parent, String id, String text) {
		Node node;
		if (parent == null) {
			this.root = new Node(id, text);
			node = this.root;
		}
		else {
			node = parent.addChild(id, text);
		}
			
		return node;
	}

	public void write(FormWriter out) throws IOException {
		if (this.root != null){
			this.root.write(out);
		}
	}
	
	public static class Node implements Serializable {
		private Node parent = null;
        private List indexes;
        private Hashtable childrens;
        private String id = "";
        private String text = "";

        public Node(String id, String text) {
        	this.indexes = new ArrayList();
        	this.childrens = new Hashtable();

        	this.id = id;
        	this.text = text;
		}
        
        public boolean isRoot() {
        	if (this.parent == null) {
        		return true;
        	}
        	
        	return false;
        }
        
        public boolean isLeaf() {
        	if ((this.childrens == null) || (this.childrens.size()==0))
        		return true;
        	
        	return false;
        }
        
		/**
		 * Ids are unique within one parent: a repeated id returns the existing child and keeps its
		 * first text, so the new text is dropped.
		 */
		public Node addChild(String id, String text) {
			if (!this.childrens.containsKey(id)) {
				Node node = new Node(id,text);
				this.indexes.add(id);
				this.childrens.put(id, node);
				node.setParent(this);
				return node;
			} else 
				return (Node) this.childrens.get(id);
		}

        public void setParent(Node node) {
        	this.parent = node;
        }
		
	    /**
	     * Recursive, depth first: a leaf with id a and text b gives <node value="a"
	     * text="b"></node>, while a parent puts its children inside an elements wrapper.
	     */
	    public void write(FormWriter out) throws IOException {
		    StringBuffer buf = new StringBuffer(32);
		    buf.append("<node value=\"");
			buf.append(this.id);
			buf.append("\" text=\"");
			buf.append(this.text);
			buf.append("\">");
			out.writeString(buf.toString());

			// The elements wrapper and its count appear only when the node has children.
			if (this.indexes.size() > 0) {
			    out.writeString("<elements count=\"");
			    out.writeString(String.valueOf(this.indexes.size()));
			    out.writeString("\">");
				for (int i=0; i<this.indexes.size(); i++){
					// The indexes list fixes the order of the children; the Hashtable only maps
					// each id to its node.
					Node node = (Node)this.childrens.get(this.indexes.get(i));
					node.write(out);
			    }
			    out.writeString("</elements>");
			} 
			
			buf.delete(0,buf.length());
		    buf.append("</node>");
			out.writeString(buf.toString());
		}
	}
}
