/*
 * Builds a FormModel from a form XML stream by running a SAX handler over the xmlpull SAX2 driver.
 * The constructor wraps the stream in a reader with the given charset, and readForm runs the parse
 * and returns the model that the nested handler built. The handler keeps state across callbacks: a
 * stack of open tag names, a stack of figures under construction, row and cell stacks for tables,
 * a buffer of element text, and fields that collect the current databind. Start events create
 * model objects such as the form, pages, figures cloned from templates, rows, cells, parameters
 * and bind items. End events give element text to the object that the parent tag selects, and
 * attach finished figures to their container. After the first parse the reader is closed and
 * released, so each instance parses one document.
 */
package com.neusoft.form.engine;

import com.neusoft.form.engine.databind.DataBindItem;
import com.neusoft.form.engine.databind.DataSource;
import com.neusoft.form.engine.databind.Parameter;
import com.neusoft.form.engine.elements.Table;
import com.neusoft.form.engine.model.Figure;
import com.neusoft.form.engine.model.FigureContainer;
import com.neusoft.form.engine.model.FormModel;
import com.neusoft.form.engine.model.FormPage;
import com.neusoft.form.engine.model.Graph;
import com.neusoft.form.engine.model.HTMLEvent;
import com.neusoft.form.engine.model.PropertyInfo;
import com.neusoft.form.engine.model.StyleInfo;
import com.neusoft.form.engine.table.Cell;
import com.neusoft.form.engine.table.Row;
import com.neusoft.form.engine.util.PropertyDescription;

import java.io.CharArrayWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.sax2.Driver;

public class FormParser {
    // 系统支持的元件类型
    private static final HashMap elements;

    static {
        // Used as a set of lower-cased element names that map to figure types, filled from every
        // type PropertyDescription lists; each value is Boolean.TRUE.
        elements = new HashMap();
        Enumeration types = PropertyDescription.getInstance().types();
        while (types.hasMoreElements()) {
            elements.put(((String) types.nextElement()).toLowerCase(), Boolean.TRUE);
        }
        // Page and form are removed because parseStartElement and parseEndElement give them their
        // own branches, which must not also match the generic figure branch.
        elements.remove("Page".toLowerCase());
        elements.remove("FORM".toLowerCase());
    }

    private static Logger logger = Logger.getLogger("UniEAP_Form");

    private static ResourceBundle bundle = ResourceBundle.getBundle("com.neusoft.form.engine.resource.ResourceBundle");

    // 解析器
    private FormHandler parser;

    /**
     * If the encoding is not supported, the error is logged and no handler is created.
     */
    public FormParser(InputStream input, String encoding) {
        try {
            InputStreamReader reader = new InputStreamReader(input, encoding);
            parser = new FormHandler(this, reader);
        } catch (UnsupportedEncodingException ex) {
            logger.error(bundle.getString("error.title"), ex);
        }
    }

    public FormParser(InputStream input) {
        this(input, "utf8");
    }

    // 返回表单模型
    public FormModel readForm() throws Exception {
        // Parsing happens here rather than in the constructor.
        return parser.getForm();
    }

    /**
     * Receives SAX callbacks for one document and keeps all intermediate parse state in instance
     * fields, which are never reset between documents.
     */
    static class FormHandler extends DefaultHandler {
        /**
         * Collects the trimmed text of source and extendsource elements under script, in document
         * order, and endDocument hands it to the model's script manager.
         */
        private Vector scriptSources;
        // 以下属性为解析器在解析时需要使用的中间状态数据
        // 当前的表格单元格
        protected Stack cellStack;

        // 当前表格的行
        protected Stack rowStack;

        // 事件的处理
        protected String eventEntry;

        // 绑定
        protected String datasetName;
        /**
         * These fields are set to null by each databind start and filled by its children, then
         * read when the databind ends under datasets.
         */
        protected String datasource;
        protected String sql;
        protected String tables;
        protected String columns;
        protected String sqlType;
        protected String execPoint;
        protected Vector bindingItems;
        protected Vector parameters;

        // 当前元件列表
        protected ArrayList figures;

        // 处理中的元件堆栈
        protected Stack figureStack;

        // 元件的CDATA
        protected CharArrayWriter contents;

        // 读入流
        private Reader reader;


        // 元素堆栈
        protected Stack tagStack;

        // 图形
        protected Graph graphic;

        // 表单模型
        protected FormModel formModel;
        final FormParser owner;
        /**
         * Lazily resolved Class objects used to look up figure constructors; static, so they are
         * shared by all handler instances.
         */
        static Class propertyInfoClass;
        static Class styleInfoClass;


        public FormHandler(FormParser parser, Reader input) {
            owner = parser;
            scriptSources = new Vector();
            cellStack = new Stack();
            rowStack = new Stack();
            bindingItems = new Vector();
            parameters = new Vector();
            figures = new ArrayList();
            figureStack = new Stack();
            tagStack = new Stack();
            contents = new CharArrayWriter();
            reader = input;
        }

        /**
         * SAX2分析器在分析到标签头时的事件处理方法
         */
        public void startElement(String namespaceURI, String localName, String qName, Attributes attr)
                throws SAXException {
            // Clearing first stops the text of a previous sibling from leaking into this element's
            // value.
            contents.reset();
            // Pushing before dispatch makes the top of tagStack the current element and the entry
            // beneath it the parent, which the parse methods rely on.
            tagStack.push(localName);
            parseStartElement(namespaceURI, localName, qName, attr);
        }

        /**
         * SAX2分析器在分析到标签尾时的事件处理方法
         */
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Dispatching before the pop keeps the same stack layout in parseEndElement as in
            // parseStartElement.
            parseEndElement(namespaceURI, localName, qName);
            tagStack.pop();
        }

        /**
         * SAX2分析器在分析到CDATA时的事件处理方法
         */
        public void characters(char ch[], int start, int length) throws SAXException {
            // SAX may split one text node into several calls, so chunks are appended rather than
            // replaced.
            contents.write(ch, start, length);
        }

        /**
         * 获取当前的节点路径
         */
        protected String getTagPath() {
            // Joins the open tag names from outermost to innermost; for form, page and input open
            // it gives "/form/page/input". It is used for error logging.
            String path = "";
            for (Enumeration e = tagStack.elements(); e.hasMoreElements();) {
                path = path + "/" + (String) e.nextElement();
            }
            return path;
        }

        /**
         * 获取当前元件的路径
         */
        protected String getFigurePath() {
            // Joins figure names from the bottom of figureStack. Callers pop the finished figure
            // first, so the result is the chain of its containers; for a page named p1 holding a
            // container c1 it gives "/p1/c1".
            String path = "";
            for (Enumeration e = figureStack.elements(); e.hasMoreElements();) {
                path = path + "/" + ((Figure) e.nextElement()).getName();
            }
            return path;
        }
        
        /**
         * Creates the model object for the opening element. Any exception is logged with the tag
         * path and swallowed, so parsing continues past a bad element and that element is simply
         * missing from the model.
         */
        protected void parseStartElement(String namespaceURI, String localName, String qName, Attributes attr) {
            try {
                Object top = tagStack.pop();
                String parent = "";
                if (!tagStack.isEmpty()) {
                    parent = (String) tagStack.peek();
                }
                parent = parent.toLowerCase();
                tagStack.push(top);

                if (localName.equalsIgnoreCase("form")) {
                    // 表单头
                    Figure templete = PropertyDescription.getInstance().getTemplete("form");
                    // The form element creates the model, and every later branch reads formModel,
                    // so form must be the first element handled.
                    formModel = new FormModel(new PropertyInfo(templete.getPropertyInfo()), new StyleInfo(templete
                            .getStyleInfo()));
                    setEventSources(templete, formModel);
                } else if (localName.equalsIgnoreCase("page")) {
                    // 获取模板
                    Figure templete = PropertyDescription.getInstance().getTemplete("page");
                    // formModel's id is set when the form's id child ends, so that element must
                    // come before pages and figures for modelID to carry a value.
                    templete.getPropertyInfo().setValue("modelID", formModel.getAttribute("id"), false);
                    graphic = new FormPage(new PropertyInfo(templete.getPropertyInfo()), new StyleInfo(templete.getStyleInfo()));
                    setEventSources(templete, graphic);
                    // The page sits at the bottom of figureStack, so top-level figures find it as
                    // their parent container when they end.
                    figureStack.push(graphic);
                } else if (elements.containsKey(localName.toLowerCase())) {
                    // 获取模板
                    Figure templete = PropertyDescription.getInstance().getTemplete(localName);
                    templete.getPropertyInfo().setValue("modelID", formModel.getAttribute("id"), false);
                    Class propertyInfoType, propertyInfoParam;
                    // Resolves the PropertyInfo class once and caches it in the static field;
                    // later calls reuse the cached Class.
                    if (propertyInfoClass == null) {
                        try {
                            propertyInfoType = Class.forName("com.neusoft.form.engine.model.PropertyInfo");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        propertyInfoClass = propertyInfoType;
                        propertyInfoType = propertyInfoClass;
                    } else {
                        propertyInfoType = propertyInfoClass;
                    }
                    propertyInfoParam = propertyInfoType;
                    Class styleInfoType, styleInfoParam;
                    if (styleInfoClass == null) {
                        try {
                            styleInfoType = Class.forName("com.neusoft.form.engine.model.StyleInfo");
                        } catch (ClassNotFoundException e) {
                            throw new NoClassDefFoundError(e.getMessage());
                        }
                        styleInfoClass = styleInfoType;
                        styleInfoType = styleInfoClass;
                    } else {
                        styleInfoType = styleInfoClass;
                    }
                    styleInfoParam = styleInfoType;
                    // The template's runtime class must have a public constructor taking
                    // (PropertyInfo, StyleInfo), otherwise getConstructor throws and the element
                    // is skipped by the catch below.
                    Constructor constructor = templete.getClass().getConstructor(propertyInfoParam, styleInfoParam);
                    Figure newFigure = (Figure) constructor.newInstance(new PropertyInfo(templete.getPropertyInfo()), new StyleInfo(templete.getStyleInfo()));

                    setEventSources(templete, newFigure);
                    formModel.putIntoTypeBox(newFigure);
                    // Pushed so that the figure's property elements and child figures see it as
                    // the top of figureStack until its own end tag pops it.
                    figureStack.push(newFigure);
                } else if (localName.equalsIgnoreCase("row")) {
                    // 表格行
                    rowStack.push(new Row());
                } else if (localName.equalsIgnoreCase("cell")) {
                    // 表格单元格
                    Cell cell = new Cell();
                    cellStack.push(cell);
                    Row row = (Row) rowStack.peek();
                    // Appends at index getCellCount(), that is, at the end of the innermost open
                    // row, so a cell needs an enclosing row element.
                    row.addCell(row.getCellCount(), cell);
                } else if (localName.equalsIgnoreCase("param")) {
                    // 参数
                    String parmName = attr.getValue("name");
                    String type = attr.getValue("type");
                    String fromName = attr.getValue("from");
                    // A missing or non-numeric type makes new Integer throw NumberFormatException,
                    // and the catch then drops the parameter.
                    parameters.add(new Parameter(parmName, new Integer(type).intValue(), fromName));
                } else if (localName.equalsIgnoreCase("binditem")) {
                    // 数据绑定元件
                    String objectName = attr.getValue("objectname");
                    String column = attr.getValue("column");
                    String type = attr.getValue("type");
                    bindingItems.add(new DataBindItem(objectName, column, new Integer(type).intValue()));
                } else if (localName.equalsIgnoreCase("databind")) {
                    // 数据绑定
                    parameters = new Vector();
                    bindingItems = new Vector();
                    datasetName = datasource = sql = tables = columns = sqlType = execPoint = null;
                }
            } catch (Exception ex) {
                logger.error(getTagPath());
                ex.printStackTrace();
            }
        }
        
        /**
         * Assigns text and finishes objects for the closing element. Branches are tested in order
         * and the first match wins; for example, any child of form is handled by the form branch
         * even if its name is a figure type.
         */
        protected void parseEndElement(String namespaceURI, String localName, String qName) {
            try {
                Object top = tagStack.pop();
                String parent = "";
                if (!tagStack.isEmpty()) {
                    parent = (String) tagStack.peek();
                }
                parent = parent.toLowerCase();
                tagStack.push(top);

                if (localName.equalsIgnoreCase("page")) {
                    // Popping the page before getFigurePath gives the page an empty path.
                    figureStack.pop();
                    formModel.addPage(graphic);
                    formModel.setPath(graphic.getName(), this.getFigurePath());
                } else if (parent.equalsIgnoreCase("form")) {
                    // Only attributes the model already defines are copied; other children of form
                    // are ignored.
                    if (formModel.containAttribute(localName)) {
                        formModel.setAttribute(localName, contents.toString());
                    }
                } else if (elements.containsKey(localName.toLowerCase())) {
                    Figure figure = (Figure) figureStack.pop();
                    if (figure.containAttribute("value")) {
                        // A figure's value attribute also becomes its default value.
                        figure.setDefaultValue((String) figure.getAttribute("value"));
                    }
                    if (figure instanceof Table) {
                        Table table = (Table) figure;
                    }

                    if (figureStack.isEmpty()) {
                        graphic.add(figure);
                        formModel.setPath(figure.getName(), this.getFigurePath());
                    } else {
                        FigureContainer parentFigure = (FigureContainer) figureStack.peek();
                        parentFigure.add(figure);
                        formModel.setPath(figure.getName(), this.getFigurePath());
                        // A figure directly inside a cell is added both to the containing figure
                        // and to the cell's contents.
                        if (parent.equalsIgnoreCase("cell")) {
                            Cell cell = (Cell) cellStack.peek();
                            cell.addContent(figure);
                        }
                    }
                } else if (parent.equalsIgnoreCase("page")) {
                    // Any other leaf child of page becomes a page attribute, while these
                    // structural sections are handled by their own branches.
                    if (!localName.equalsIgnoreCase("style") && !localName.equalsIgnoreCase("form-events") && !localName.equalsIgnoreCase("stylesheet") && !localName.equalsIgnoreCase("script")) {
                        graphic.setAttribute(localName, contents.toString());
                    }
                } else if (parent.equalsIgnoreCase("datasets")) {
                    // Any element ending directly under datasets builds a DataSource from the
                    // fields and lists that its databind children collected.
                    DataSource dataset = new DataSource(datasetName, datasource, sql, sqlType);
                    dataset.setParameters(parameters);
                    dataset.setExecutionPoint(execPoint);

                    DataBindItem item;
                    for (int i = 0; i < bindingItems.size(); i++) {
                        item = (DataBindItem) bindingItems.get(i);
                        dataset.addDataBindItem(item);
                    }
                    String[] tableNames;
                    List names;
                    if (tables != null) {
                        // Splitting does not trim, so "a,b" gives "a" and "b", but "a, b" keeps
                        // the leading space in " b".
                        tableNames = tables.split(",");
                        names = new ArrayList();
                        if (tableNames != null) {
                            for (int i = 0; i < tableNames.length; i++) {
                                names.add(tableNames[i]);
                            }
                        }
                        dataset.setTableNames(names);
                    }
                    String[] columnNames;
                    if (columns != null) {
                        columnNames = columns.split(",");
                        names = new ArrayList();
                        if (columnNames != null) {
                            for (int i = 0; i < columnNames.length; i++) {
                                names.add(columnNames[i]);
                            }
                        }
                        dataset.setColumneNames(names);
                    }
                    formModel.getDataSetManager().setDataSet(datasetName, dataset);
                } else if (elements.containsKey(parent) && !parent.equalsIgnoreCase("table") && !parent.equalsIgnoreCase("foottable")) {
                    if (localName.equalsIgnoreCase("position") || localName.equalsIgnoreCase("style") || localName.equalsIgnoreCase("events")) {

                    } else {
                        Figure figure = (Figure) figureStack.peek();
                        // Property names are checked before style names, so a name defined in both
                        // sets the property only.
                        if (figure.getPropertyInfo().contains(localName)) {
                            figure.setAttribute(localName, contents.toString());
                        } else if (figure.getStyleInfo().contains(localName)) {
                            figure.setStyle(localName, contents.toString());
                        }
                    }
                } else if (parent.equalsIgnoreCase("style")) {
                    Figure figure = (Figure) figureStack.peek();
                    if (localName.equalsIgnoreCase("font-size")) {
                        // Font sizes get a unit from the form's fontunit attribute: content "12"
                        // becomes "12pt" when fontunit is "pt" and "12px" in every other case,
                        // including when it is unset.
                        Object fontunit = formModel.getAttribute("fontunit");
                        if (fontunit == null || !fontunit.equals("pt")) {
                            fontunit = "px";
                        }
                        figure.setStyle(localName, contents.toString() + fontunit);
                    } else {
                        figure.setStyle(localName, contents.toString());
                    }
                } else if (parent.equalsIgnoreCase("position")) {
                    Figure figure = (Figure) figureStack.peek();
                    figure
                            .setStyle(localName, contents.toString());
                } else if (parent.equalsIgnoreCase("table") || parent.equalsIgnoreCase("foottable")) {
                    if (localName.equalsIgnoreCase("position") || localName.equalsIgnoreCase("style")) {

                    } else if (localName.equalsIgnoreCase("row")) {
                        // A finished row is added to the enclosing table only if it has at least
                        // one cell; an empty row is discarded.
                        Table table = (Table) figureStack.peek();
                        Row row = (Row) rowStack.pop();
                        if (row.getCellCount() != 0) {
                            table.addRow(row);
                        }
                    } else if (!elements.containsKey(localName)) {
                        Figure figure = (Figure) figureStack.peek();
                        if (figure.getPropertyInfo().contains(localName)) {
                            figure.setAttribute(localName, contents.toString());
                        } else if (figure.getStyleInfo().contains(localName)) {
                            figure.setStyle(localName, contents.toString());
                        }
                    }
                } else if (parent.equalsIgnoreCase("row")) {
                    if (localName.equalsIgnoreCase("height")) {
                        Row row = (Row) rowStack.peek();
                        // Row heights must be integers; other text throws and is logged by the
                        // catch.
                        row.setHeight(new Integer(contents.toString()));
                    } else if (localName.equalsIgnoreCase("cell")) {
                        // A cell is popped when its end is seen under its row, so setCellAttribute
                        // always targets the innermost open cell.
                        cellStack.pop();
                    }
                } else if (parent.equalsIgnoreCase("cell")) {
                    if (!elements.containsKey(localName)) {
                        setCellAttribute(localName, contents.toString());
                    }
                } else if (parent.equalsIgnoreCase("event")) {
                    // The entry element must come before the element carrying the script, because
                    // eventEntry is only set when entry ends.
                    if (localName.equalsIgnoreCase("entry")) {
                        eventEntry = contents.toString();
                    } else {
                        // Events inside form-events go to the model; otherwise they go to the
                        // figure on top of the stack, which must implement HTMLEvent or the cast
                        // fails.
                        if (tagStack.contains("form-events")) {
                            formModel.setEventSource(eventEntry, contents.toString());
                        } else {
                            HTMLEvent figure = (HTMLEvent) figureStack.peek();
                            figure.setEventSource(eventEntry, contents.toString());
                        }
                    }
                } else if (parent.equalsIgnoreCase("databind")) {
                    if (localName.equalsIgnoreCase("name")) {
                        // The dataset name is stored untrimmed, while the fields below are
                        // trimmed.
                        datasetName = contents.toString();
                    } else if (localName.equalsIgnoreCase("datasource")) {
                        datasource = contents.toString().trim();
                    } else if (localName.equalsIgnoreCase("sql")) {
                        sql = contents.toString().trim();
                    } else if (localName.equalsIgnoreCase("tables")) {
                        tables = contents.toString().trim();
                    } else if (localName.equalsIgnoreCase("columns")) {
                        columns = contents.toString().trim();
                    } else if (localName.equalsIgnoreCase("type")) {
                        sqlType = contents.toString().trim();
                    } else if (localName.equalsIgnoreCase("execution")) {
                        execPoint = contents.toString().trim();
                    }
                } else if (parent.equalsIgnoreCase("script")) {
                    if (localName.equalsIgnoreCase("source")) {
                        scriptSources.add(contents.toString().trim());
                    } else if (localName.equalsIgnoreCase("extendsource")) {
                        scriptSources.add(contents.toString().trim());
                    }
                }
            } catch (Exception ex) {
                logger.error(getTagPath());
                ex.printStackTrace();
            }
        }

        /**
         * SAX2分析器在文档的头时的事件处理方法
         */
        public void startDocument() {
        }

        /**
         * SAX2分析器在文档的尾时的事件处理方法
         */
        public void endDocument() {
            // Requires a form element to have created formModel before the document ends.
            formModel.getScriptManager().setScriptSources(scriptSources);
        }

        /**
         * 分析表单，并返回分析后的表单模型
         */
        public FormModel getForm() throws Exception {
            // Runs the whole parse synchronously through the callbacks above, logs the elapsed
            // milliseconds at debug level, then closes and releases the reader.
            long time = System.currentTimeMillis();
            InputSource is = new InputSource(reader);
            Driver saxDriver = new org.xmlpull.v1.sax2.Driver();
            saxDriver.setContentHandler(this);
            saxDriver.parse(is);
            logger.debug(FormUtil.getMessage("debug.parsertime", new String[]{String.valueOf(System.currentTimeMillis() - time)}));
            reader.close();
            reader = null;
            return formModel;
        }

        protected Graph createGraphic(PropertyInfo propertyInfo) {
            return new FormPage(propertyInfo, null);
        }

        /**
         * Copies every event entry and its source from the template onto the new figure.
         */
        private void setEventSources(Figure templete, Figure newFigure) {
            String key;
            for (Enumeration e = templete.getEventEntries(); e.hasMoreElements();) {
                key = (String) e.nextElement();
                newFigure.setEventSource(key, templete.getEventSource(key));
            }
        }


        /**
         * Applies a leaf child of a cell to the innermost open cell; numeric names are parsed with
         * new Integer, and unknown names are ignored.
         */
        private void setCellAttribute(String name, String value) {
            Cell cell = (Cell) cellStack.peek();
            if (name.equalsIgnoreCase("left")) {
                cell.setX(new Integer(value));
            } else if (name.equalsIgnoreCase("top")) {
                cell.setY(new Integer(value));
            } else if (name.equalsIgnoreCase("width")) {
                cell.setWidth(new Integer(value));
            } else if (name.equalsIgnoreCase("height")) {
                cell.setHeight(new Integer(value));
            } else if (name.equalsIgnoreCase("rowspan")) {
                cell.setRowSpan(new Integer(value));
            } else if (name.equalsIgnoreCase("colspan")) {
                cell.setColumnSpan(new Integer(value));
            } else if (name.equalsIgnoreCase("align")) {
                cell.setAlign(value);
            } else if (name.equalsIgnoreCase("valign")) {
                cell.setVAlign(value);
            } else if (name.equalsIgnoreCase("class")) {
                cell.setHTMLClassName(value);
            } else if (name.equalsIgnoreCase("fill")) {
                cell.setFill(new Integer(value));
            } else if (name.equalsIgnoreCase("expr")) {
                cell.setExpression(value);
            }
        }

    }
}
