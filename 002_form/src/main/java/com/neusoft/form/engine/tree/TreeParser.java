/*
 * Parses a structure string into a list of DataTree.Node objects and links each node to its
 * parent. Characters gather in a buffer. A ')' splits the buffer on commas into a node and pushes
 * it on a stack. A ';' pops that node, attaches it to the node below it, and puts it at the front
 * of treePath. The characters '{', '}' and '(' are skipped.
 */
package com.neusoft.form.engine.tree;

import com.neusoft.form.engine.elements.DataTree;

import java.util.Stack;
import java.util.Vector;

public class TreeParser {
	private Vector treePath;
		
	/**
	 * 解析树结构字符串，得到树的路径
	 */
	public TreeParser(String structure) {
		Stack stack = new Stack();
		this.treePath = new Vector();
		
		StringBuffer in = new StringBuffer(structure.trim());
		StringBuffer buf = new StringBuffer();
		
		for(int i=0; i<in.length(); i++) {
			char c = in.charAt(i);
			switch(c){
				case '{':		break;
			    case '}':		break;
			    case '(':		break;
				case ')':		
					String[] pair = buf.toString().split(",");
					// Two fields use the two-argument constructor, and anything else uses the
					// first three fields.
					if (pair.length == 2)
						stack.push(new DataTree.Node(pair[0],pair[1]));
					else
						stack.push(new DataTree.Node(pair[0],pair[1],pair[2]));
					
					buf.delete(0, buf.length());
		    		break;
				case ';':
					DataTree.Node node = (DataTree.Node) stack.pop();
					if (stack.isEmpty()) {
						this.treePath.insertElementAt(node,0);
						break;
					}

					// Example: "(a,A)(b,B);;" pushes a and then b. The first ';' pops b, makes it
					// a child of a, and gives the path [b]. The second ';' pops a onto an empty
					// stack, so the path becomes [a,b].
					DataTree.Node pnode = (DataTree.Node) stack.peek();
					pnode.setChild(node);
					this.treePath.insertElementAt(node,0);
					break;
				default:		
					buf.append(c);
					break;
			}
		}
	}

	public Vector getTreePath() {
		return this.treePath;
	}
}
