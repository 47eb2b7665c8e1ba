/*
 * Keeps a stack of open tags, each with a TextStyle, as a linked list running from a fixed "@root"
 * node up to top. push adds a node under a lowercased name. settingsFor finds the nearest node
 * with that name, pops it together with every node above it, and returns its style.
 */
package html;

public class TagStack {
/* stack of open tags with their text styles */
	public TagNode top = null;
	public static class TagNode {

		public TagStack owner = null;
		public  String name = "";
		public  TextStyle settings = null;
		public  TagNode previous = null;
		public  TagNode next = null;

		/**
		 * Builds a new TextStyle from settings, or uses new TextStyle(true) when settings is null,
		 * and takes owner from previous when there is one.
		 */
		public TagNode(TagNode previous, String name, TextStyle settings) {
			this.name = name.toLowerCase();
			if (settings != null)
				this.settings = new TextStyle(settings);
			else this.settings = new TextStyle(true);
			this.setParent(previous);
		}
		public void setParent(TagNode previous) {
			this.previous = previous;
			if (owner == null) {
				if (previous != null) {
					try {
						owner = previous.owner;
					} catch (Exception e) {

					}
				}
			}
		}
	}
	public final TagNode root;
	public TagStack() {
		TextStyle settings = new TextStyle(true);
		root = new TagNode(null, "@root", settings);
		root.owner = this;
		this.top = root;
	}
	public void pushType(HtmlTag htmlType, TextStyle settings) {
		this.push(htmlType.name(), settings);
	}
	/**
	 * A null or empty name, or null settings, is ignored and nothing is pushed.
	 */
	public void push(String name, TextStyle settings){
		if ((name == null) || name.isEmpty())
			return;
		if (settings == null)
			return;
		name = name.toLowerCase();
		TagNode node = new TagNode(top, name, settings);
		top.next = node;
		node.previous = top;
		top = node;
	}
	public void reset() {
		top = root;
	}
	public TagNode find(
	String name) {
		if (top == null)
			return null;
		if ((name == null) || name.isEmpty())
			return null;
		name = name.toLowerCase();
		TagNode node = top;
		while (node != null) {
			if (node.name.equals(name)) {
				return node;
			}
			node = node.previous;
		}
		return null;
	}
	public TextStyle settingsOf(HtmlTag htmlType) {
		return  this.settingsFor(htmlType.name());
	}
	public TextStyle settingsFor(String name) {
		TagNode tn = this.find(name);
		if (tn == null)
			return null;
		TextStyle s = this.remove(tn);
		return s;
	}
	/**
	 * Removing the root itself, whose previous is null, leaves top at root.
	 */
	public TextStyle remove(TagNode node) {
		if (node==null) return null;
		// pop this node and everything above it
		if (node.previous != null) {
			node.previous.next = null;
			top = node.previous;
		} else {
			top = root;
		}
		return node.settings;
	}
}
