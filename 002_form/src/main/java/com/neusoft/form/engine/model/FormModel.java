/*
 * Renders a whole form as one XHTML page and keeps lookup tables for that form. writeHTML writes
 * in a fixed order: the stylesheet and script includes, the inline scripts from the ScriptManager,
 * the head code from writeInHead, the onload and onsubmit scripts, the body with one wrapped div
 * per page, the extended points, and then writeAfterBody. The pages are the direct children of
 * this composite, so the page count and page indexes come from its figure list. The type table,
 * the path table and the script manager are transient. After deserialization, getters that find
 * their field null look up the pooled model with the same id and read its values instead.
 */
package com.neusoft.form.engine.model;

import com.neusoft.form.engine.databind.DataSetManager;
import com.neusoft.form.engine.util.Configuration;
import com.neusoft.form.engine.util.ExtendedPointManager;
import com.neusoft.form.engine.util.FormModelPool;
import com.neusoft.form.engine.util.FormPrintModelPool;
import com.neusoft.form.engine.util.FormWriter;
import com.neusoft.form.engine.util.ScriptManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

public class FormModel extends CompositeFigure {

	private static final long serialVersionUID = 3258694325184837171L;

	private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

	private static Logger logger = Logger.getLogger("UniEAP_Form");

	
	/**
	 * Script paths relative to the context path, emitted as script tags in this order. For
	 * example, a context path of "/app" yields "/app/unieap/pages/form/data/js/form.js".
	 */
	private static final String[] IMPORTED_JS = new String[] {
			"/unieap/pages/form/data/js/hashtable.js",
			"/unieap/pages/form/data/js/formutil.js",
			"/unieap/pages/form/data/js/form_tree.js",
			"/unieap/pages/form/data/js/form_calendar.js",
			"/unieap/pages/form/data/js/form_print.js",
			"/unieap/pages/form/data/js/form.js",
			"/unieap/pages/form/data/js/form_validator.js",
			"/unieap/pages/form/data/js/form_cmd_menu.js",
			"/unieap/pages/form/data/js/form_webtabs.js"
	};

	/**
	 * Maps a figure's "type" attribute value to the list of figures that carry it; filled by
	 * putIntoTypeBox.
	 */
	private transient Hashtable typedFigures = new Hashtable();

	/**
	 * Maps a name to a slash-separated path that begins with a leading separator; getPath strips
	 * that separator and splits the rest.
	 */
	private transient Hashtable pathTable = new Hashtable();

	/**
	 * Not transient, so it is serialized along with the model, unlike the script manager and the
	 * tables.
	 */
	private DataSetManager dsManager;

	private transient ScriptManager scriptManager;

	public FormModel(PropertyInfo prop, StyleInfo styleInfo) {
		this.propertyInfo = prop;

		this.styleInfo = styleInfo;

		this.dsManager = new DataSetManager();

		this.scriptManager = new ScriptManager();

		// The form itself starts enabled.
		enable = true;
	}

	public void setAttribute(String name, Object value) {
		// The attribute is stored first; a text/plain enctype is then dropped from the property
		// info, so the form is left without an enctype property.
		super.setAttribute(name, value);
		if (name.equalsIgnoreCase("enctype")) {
			if ("text/plain".equalsIgnoreCase((String) value)) {
				this.propertyInfo.removeProperty(name);
			}
		}
	}

	public void writeHTML(FormWriter out) throws IOException {

		String contentPath = Configuration.getInstance().getProperty(
				Configuration.CONTEXT_PATH, "");

		// Collects everything before the first direct write; it is cleared and reused below for
		// the body tag.
		StringBuffer html = new StringBuffer(2048);

		html.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		html.append("<html xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" xmlns:v=\"urn:schemas-microsoft-com:vml\" >\n");
		html.append("<head>\n");
		html
				.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"/>\n");

		html.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"");
		html.append(contentPath);
		html.append("/unieap/pages/form/data/css/form.css\"></link>\n");

		for (int i = 0; i < IMPORTED_JS.length; i++) {
			html
					.append("<script type=\"text/javascript\"  src=\"")
					.append(contentPath).append(IMPORTED_JS[i]).append(
							"\"></script>\n");
		}
		// Files registered on the static ScriptManager list apply to every form and are written
		// after the fixed includes.
		for (int i = 0; i < ScriptManager.importScriptFiles.size(); i++) {
			html.append("<script type=\"text/javascript\"  src=\"").append(
					contentPath).append(ScriptManager.importScriptFiles.get(i))
					.append("\"></script>\n");
		}

		html.append("<script type=\"text/javascript\">\n");

		Vector scripts = this.getScriptManager().getScriptSources();
		for (int i = 0; i < scripts.size(); i++) {
			html.append(scripts.get(i)).append("\n");
		}

		html.append("</script>\n");
		out.writeString(html.toString());

		// Defines nsft_start but does not call it; the call comes in writeAfterBody, after the
		// body has written the NSFT_container div that the function fills.
		writeInHead(out);

		writeInOnload(out);

		StringBuffer code = new StringBuffer();
		// This also puts the onsubmit handler into events; the generated function goes into the
		// head.
		writeInOnSubmit(code);
		out.writeString(code.toString());

		out.writeString("</head>\n");
		html.delete(0, html.length());
		html.append("<body>\n");
		out.writeString(html.toString());

		this.writeInBody(out);

		// Extended points write into the body after the form's own content and before the body is
		// closed.
		List epKeys = ExtendedPointManager.getInstance()
				.getExtendedPointKeys();
		for (int i = 0; i < epKeys.size(); i++) {
			ExtendPoint ep = ExtendedPointManager.getInstance()
					.getExtendedPoint((String) epKeys.get(i));
			ep.writeInBody(out);
		}
		out.writeString("</body>\n");
		this.writeAfterBody(out);

		out.writeString("</html>\n");

	}

	public void writeInHead(FormWriter out) throws IOException {

		// Children write their head content before nsft_start is opened, so their output stays
		// outside that function.
		FigureEnumeration fe = figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInHead(out);
			}
		}

		// Any exception from here on is logged by message only and not rethrown, so the script
		// block can be left unclosed.
		try {
			StringBuffer buffer = new StringBuffer(512);
			buffer.append("\n<script type=\"text/javascript\"><!--\n");
			buffer.append("function nsft_start() {\n");
			out.writeString(buffer.toString());

			List epKeys = ExtendedPointManager.getInstance()
					.getExtendedPointKeys();
			for (int i = 0; i < epKeys.size(); i++) {
				ExtendPoint ep = ExtendedPointManager.getInstance()
						.getExtendedPoint((String) epKeys.get(i));
				// Extended point head code is placed inside the body of nsft_start.
				ep.writeInHead(out);
			}

			buffer = new StringBuffer();

			buffer.append("page = new NSFormPages();\n");

			int pageCount = getPageCount();
			for (int i = 0; i < pageCount; i++) {
				FormPage page = this.getPage(i);
				// Each tab is built from the page name, a fixed icon, the page name again and the
				// page's width and height attributes.
				buffer.append("page.addTab(new NSFormTab(\"");
				buffer
						.append(page.getName())
						.append("\",\"")
						.append("unieap/pages/form/data/images/form_icon.gif")
						.append(
								"\"),\"" + page.getName() + "\","
										+ page.getAttribute("width") + ","
										+ page.getAttribute("height") + ");\n");
			}

			buffer
					.append("document.getElementById(\"NSFT_container\").innerHTML = page;\n");

			// pagestyle decides which command div shows. "flowed" shows the left div, "showall"
			// shows top and bottom, and any other value shows the default div. cmd_showable
			// "false" then hides that div; for "showall" it hides only the top one. A missing
			// pagestyle shows the default div.
			if ("flowed".equals(this.getAttribute("pagestyle"))) {
				buffer
						.append("document.getElementById('f_cmd_div_left').style.display = 'block';\n");
				buffer
						.append("document.getElementById('f_cmd_div_default').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_top').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_bottom').style.display = 'none';\n");
				if ("false".equals(this.getAttribute("cmd_showable"))) {
					buffer
							.append("document.getElementById('f_cmd_div_left').style.display = 'none';\n");
				}
			} else if ("showall".equals(this.getAttribute("pagestyle"))) {
				buffer
						.append("document.getElementById('f_cmd_div_left').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_default').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_top').style.display = 'block';\n");
				buffer
						.append("document.getElementById('f_cmd_div_bottom').style.display = 'block';\n");
				if ("false".equals(this.getAttribute("cmd_showable"))) {
					buffer
							.append("document.getElementById('f_cmd_div_top').style.display = 'none';\n");
				}
			} else {
				buffer
						.append("document.getElementById('f_cmd_div_left').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_default').style.display = 'block';\n");
				buffer
						.append("document.getElementById('f_cmd_div_top').style.display = 'none';\n");
				buffer
						.append("document.getElementById('f_cmd_div_bottom').style.display = 'none';\n");
				if ("false".equals(this.getAttribute("cmd_showable"))) {
					buffer
							.append("document.getElementById('f_cmd_div_default').style.display = 'none';\n");
				}
			}

			// With a single page both tab bars are hidden, whatever top_tab_showable and
			// bottom_tab_showable say; with two pages, each bar shows unless its attribute is
			// "false".
			if ("false".equals(this.getAttribute("top_tab_showable"))
					|| pageCount == 1) {
				buffer
						.append("document.getElementById('f_top_div').style.display = 'none';\n");
			} else {
				buffer
						.append("document.getElementById('f_top_div').style.display = 'block';\n");
			}
			if ("false".equals(this.getAttribute("bottom_tab_showable"))
					|| pageCount == 1) {
				buffer
						.append("document.getElementById('f_bottom_div').style.display = 'none';\n");
			} else {
				buffer
						.append("document.getElementById('f_bottom_div').style.display = 'block';\n");
			}

			buffer.append("page.f_activate_tab(0);\n");

			// The tab object is stored in the client-side pool under a fixed key, so only one tab
			// set per page can be found there.
			buffer
					.append(
							"FORM_OBJECT_POOL.put('form_tab_110119',page);\n")
							.append("MoveLayer('f_cmd_div_left');");

			out.writeString(buffer.toString());

			out.writeString("}\n");

			out.writeString("\n//-->\n</script>\n");
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}public void writeInOnload(FormWriter out) throws IOException {
		out.writeString("\n<script for=\"window\" event=\"onload\">\n");
		out.writeString("function FORM_ONLOAD_PROCESS(){\n");

		// Child onload code comes first and the form's own onload source last, all inside
		// FORM_ONLOAD_PROCESS.
		FigureEnumeration fe = figures();
		if (fe != null) {
			while (fe.hasMoreElements()) {
				fe.nextFigure().writeInOnload(out);
			}
		}
		String onload = this.getEventSource("onload");
		if (onload != null && !onload.equals(""))
			out.writeString("\n" + onload + ";");

		// The function is called straight away inside the onload block, followed by
		// do_form_required and pageInit.
		out
				.writeString("\n}\n FORM_ONLOAD_PROCESS();\n do_form_required();\n");
		out.writeString("pageInit();");
		out.writeString("\n</script>\n");
	}

	public void writeInBody(FormWriter out) throws IOException {
		StringBuffer code = new StringBuffer();
		// Puts the onsubmit handler into events before super.writeInBody runs; the returned code
		// is not written here.
		writeInOnSubmit(code);

		super.writeInBody(out);

		out
				.writeString("<v:rect id=\"focusrect\" filled=\"false\" stroke=\"true\" strokecolor=\"blue\" strokeweight=\"1px\" style=\"position:absolute;visibility:hidden;\"/>\n");
		out
				.writeString("<v:rect id=\"validaterect\" filled=\"false\" stroke=\"true\" strokecolor=\"red\" strokeweight=\"2px\" style=\"position:absolute;visibility:hidden;\"/>\n");

	}

	/**
	 * Replaces the default child output so that pages are written through writePages with their
	 * wrapper divs.
	 */
	public void writeChildrenInBody(FormWriter out) throws IOException {
		this.writePages(out);
	}

	/**
	 * The user's onsubmit source runs first, then each child's submit code, all in one try block;
	 * any exception shows an alert and cancels the submit.
	 */
	public void writeInOnSubmit(StringBuffer code) throws IOException {
		code.append("\n<script  type=\"text/javascript\">\n");

		code.append("function FORM_ONSUBMIT_PROCESS(){\n");
		code.append("try{\n");

		String onsubmit = this.getEventSource("onsubmit");
		if (onsubmit != null && !onsubmit.equals(""))
			code.append(onsubmit + ";");

		FigureEnumeration fe = figures();
		if (fe != null) {
			while (fe.hasMoreElements())
				fe.nextFigure().writeInOnSubmit(code);
		}

		code
				.append("\n }catch(e){alert(e.description);return false;}\n");

		code.append("}\n</script>\n");

		// The form's onsubmit event runs do_form_verify first and calls FORM_ONSUBMIT_PROCESS only
		// if it passes. Repeated calls store the same value.
		events
				.put(
						"onsubmit",
						"if(do_form_verify()){ return FORM_ONSUBMIT_PROCESS();} else return false;");
	}

	private void writePages(FormWriter out) throws IOException {
		int pageCount = getPageCount();
		String tabName = "";
		StringBuffer buffer = new StringBuffer(1024);
		buffer.append("<div id=\"NSFT_container\">\n");
		// For each page, the outer div takes the page name as its id. The page's own id is
		// overwritten with psd_form_tab plus its index, so the second page gets psd_form_tab1.
		for (int i = 0; i < pageCount; i++) {
			tabName = "psd_form_tab" + i;
			FormPage page = this.getPage(i);
			buffer.append("\n<div id=\"").append(page.getName()).append(
					"\" class=\"NSFT-external\">\n");
			out.writeString(buffer.toString());

			page.setAttribute("id", tabName);
			page.setAttribute("class", "NSFT-internal");
			page.writeInBody(out);

			out.writeString("</div>\n");

			// The buffer is cleared so that the next page's opening div is not written again along
			// with the earlier ones.
			buffer.delete(0, buffer.length());
		}

		buffer.append("\n</div>\n");

		out.writeString(buffer.toString());
		buffer = null;
	}

	public void writeAfterBody(FormWriter out) throws IOException {
		// nsft_start runs only here, once the container and the command divs exist in the
		// document.
		out.writeString("\n<script>nsft_start();</script>\n");

		out
				.writeString("\n<script>document.attachEvent(\"onkeyup\",formHotkey)</script>\n");

		super.writeAfterBody(out);

		// onafterload source runs last, after everything the superclass writes after the body.
		Object event = this.getEventSource("onafterload");

		if (event != null && !event.equals(""))
			out.writeString("\n<script>" + event + "</script>\n");
	}

	public String getTagName() {
		return "form";
	}

	public void addPage(Graph page) {
		add(page);
	}

	/**
	 * Each child is cast to FormPage, so a Graph of another type added through addPage makes this
	 * throw for that index.
	 */
	public FormPage getPage(int i) {
		return (FormPage) fFigures.get(i);
	}

	public int getPageCount() {
		return this.figureCount();
	}

	/**
	 * Groups figures by their "type" attribute; a new list is created the first time a type
	 * appears. Adding the same figure twice stores it twice.
	 */
	public void putIntoTypeBox(Figure figure) {
		List list = (List) typedFigures.get(figure.getAttribute("type"));
		if (list == null)
			list = new ArrayList();
		list.add(figure);
		typedFigures.put(figure.getAttribute("type"), list);
	}

	public void removeFromTypeBox(Figure figure) {
		List list = (List) typedFigures.get(figure.getAttribute("type"));
		if (list != null)
			list.remove(figure);
	}

	public List getFiguresByType(String typeName) {
		// Null only after deserialization, because transient fields are not restored; the pooled
		// model whose id matches is searched instead, using modeltype "form" or "print".
		if (typedFigures != null) {
			return (List) typedFigures.get(typeName);
		} else {
			FormModel model = null;
			try {

				if ("form".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				} else if ("print".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormPrintModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				}

				// A null result can mean either that no pooled model matches or that modeltype is
				// neither "form" nor "print".
				if (model == null)
					return null;
				return (List) model.typedFigures.get(typeName);
			} catch (Exception e) {
				logger.error(bundle.getString("error.title"), e);
				return null;
			}
		}
	}

	public DataSetManager getDataSetManager() {
		return this.dsManager;
	}

	public ScriptManager getScriptManager() {
		// Set by the constructor and null after deserialization, which is when the pooled copy is
		// consulted.
		if (this.scriptManager != null)
			return this.scriptManager;

		else {
			FormModel model = null;
			try {

				if ("form".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				} else if ("print".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormPrintModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				}

				if (model == null)
					return null;
				return model.scriptManager;
			} catch (Exception e) {
				logger.error(bundle.getString("error.title"), e);
				return null;
			}

		}
	}

	public void setPath(String name, String path) {
		this.pathTable.put(name, path);
	}

	/**
	 * For example, a stored path "/a/b" returns {"a", "b"}; an unknown name returns null.
	 */
	public String[] getPath(String name) {
		if (this.pathTable != null) {
			String path = (String) this.pathTable.get(name);
			if (path == null)
				return null;
			path = path.substring(1);
			return path.split("/");
		} else {
			FormModel model = null;
			try {

				if ("form".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				} else if ("print".equals(this.getAttribute("modeltype"))) {
					model = (FormModel) FormPrintModelPool.getInstance()
							.getObjectInCache(
									(String) this.getAttribute("id"));
				}

				// If no pooled model is found, this dereference throws and the catch block logs it
				// and returns null.
				String path = (String) model.pathTable.get(name);
				if (path == null)
					return null;
				path = path.substring(1);
				return path.split("/");
			} catch (Exception e) {
				logger.error(bundle.getString("error.title"), e);
				return null;
			}
		}
	}

	public boolean isPrintable() {
		Object printable = this.getAttribute("printable");
		// Only the exact string "true" counts, so "TRUE" or a Boolean value gives false.
		if (printable != null && printable.equals("true"))
			return true;
		return false;
	}
	public boolean isClosedTag()
	{
		return true;
	}
}
