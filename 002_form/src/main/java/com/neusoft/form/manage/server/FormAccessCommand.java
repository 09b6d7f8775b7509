/*
 * Front servlet that dispatches each GET or POST to a FormCommand chosen by the "formcommand"
 * request parameter, or else by "command". On the first request that finds
 * FormConfiguration.ISSTARTUP set, initialize parses formcommand.xml from the class path with
 * CommandParser into a map of command name to class name. It also fills in the web root and log4j
 * setup when no web root is configured. getCommand creates each command class by reflection once
 * and keeps it in formClsInstances, so one instance serves every later request for that class.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.manage.util.FormConfiguration;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.xml.DOMConfigurator;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.sax2.Driver;

/**
 * 命令执行servlet类
 * 
 */
public class FormAccessCommand extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**日志*/
    private static Logger logger = Logger.getLogger("UniEAP_Form");

    /**用于保存不同的命令类实例的hash表*/
    private static Hashtable formClsInstances = new Hashtable();

    /**用于保存不用命令类名的hash表*/
    private static Hashtable formClsNames = new Hashtable();

    /**表单命令文件*/
    private static final String commandfile = "com/neusoft/form/manage/server/formcommand.xml"; //$NON-NLS-1$

    /**是否已初始化*/
    private static Boolean initialized = Boolean.FALSE;

    /**资源文件bundle*/
    private static ResourceBundle bundle = ResourceBundle
            .getBundle("com.neusoft.form.resource.ApplicationResources");

    /**
     * init is empty, so setup happens on the first request instead of at servlet start.
     */
    public void init() throws ServletException {
    }

    public void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        synchronized (initialized) {
            // The flag turns true even when initialize threw, so a failed setup is not retried.
            // While ISSTARTUP is false, setup waits for a later request that finds it true.
            if (!initialized.booleanValue() && FormConfiguration.ISSTARTUP) {
                try {
                    initialize();

                    logger.info(bundle.getString("form.info.startok"));//$NON-NLS-1$
                } catch (Exception e) {
                    logger.error(e);
                }
                initialized = Boolean.TRUE;
            }
        }

        // 获取此次需要的命令名
        String formCommand = request.getParameter("formcommand"); //$NON-NLS-1$
        if (formCommand == null) {
            formCommand = request.getParameter("command"); //$NON-NLS-1$
        }
        if (formCommand == null) {
            logger.error(bundle.getString("form.error.nocommond")); //$NON-NLS-1$
            return;
        }
        // Lower-casing makes request names case-insensitive, but the keys come from the file
        // unchanged, so only names written in lower case in formcommand.xml can match.
        formCommand = formCommand.toLowerCase();
        // An unknown name is only logged here; clsName is then null, and the resulting failure in
        // getCommand is caught and logged below.
        if (!formClsNames.containsKey(formCommand)) {
            logger.error(bundle.getString("form.error.nocommond")); //$NON-NLS-1$
        }
        String clsName = (String) formClsNames.get(formCommand);
        try {
            FormCommand cmd = getCommand(clsName);

            // Exceptions from the command, including the plain Exceptions raised for missing
            // parameters, are logged here instead of reaching the servlet container.
            cmd.execute(request, response);

        } catch (Exception e) {
            e.printStackTrace();
            logger.error(e);
        }

    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        // POST is handled exactly like GET.
        doGet(request, response);
    }

    /**
     * 初始化工作，加载属性配置文件，为web目录的获取赋值;读取命令配置文件，加载命令类
     * 
     * @throws IOException
     * @throws XmlPullParserException
     * @throws SAXException
     */
    public void initialize() throws IOException, XmlPullParserException,
            SAXException {
        try {
            // 通过装载此类的ClassLoader加载资源文件
            URL url = getClass().getClassLoader().getResource(commandfile);

            if (url == null) {
                throw new Exception(bundle
                        .getString("form.error.filenofound") + "："
                        + commandfile); //$NON-NLS-1$
            }
            // 流读取
            InputStream in = url.openStream();
            // 解析
            InputSource source = new InputSource(in);
            Driver driver = new Driver();
            CommandParser parser = new CommandParser(this);
            driver.setContentHandler(parser);
            driver.parse(source);
            formClsNames = parser.getCommands();

            // A configured web root wins; the context path is used only when it is empty, and only
            // then is log4j reconfigured from WEB-INF/classes/log4j.xml under it.
            String webroot = FormConfiguration.getWebRoot();

            if (webroot == null || webroot.equals("")) { //$NON-NLS-1$
                webroot = getServletContext().getRealPath("/");
                if (!webroot.endsWith("/") && !webroot.endsWith("\\"))
                    webroot = webroot + "/"; //$NON-NLS-1$ 
                FormConfiguration.initialize(webroot);
                DOMConfigurator.configure(webroot + "WEB-INF/classes/log4j.xml"); //$NON-NLS-1$
            }

        } catch (Exception e) {
            // Every failure, a missing command file included, is caught and logged here, so the
            // exceptions listed in the signature do not leave this method.
            logger.error(bundle.getString("form.error.startfail"), e);
            e.printStackTrace();

        }
    }

    /**
     * 获取命令实例对象
     * 
     * @param clsName
     *            类名
     * @return 命令执行对象
     * @throws InstantiationException
     * @throws IllegalAccessException
     * @throws ClassNotFoundException
     */
    private com.neusoft.form.manage.server.FormCommand getCommand(String clsName)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        // 如果hash表存在这个类的实例，则直接返回；如果不存在这个类的实例，则利用反射机制生成该类的实例
        FormCommand cmd = null;
        // A cached instance is shared, so command classes keep no per-request state in their
        // fields without it carrying over to later requests.
        cmd = (FormCommand) formClsInstances.get(clsName);
        if (cmd == null) {
            cmd = (FormCommand) Class.forName(clsName).newInstance();
            formClsInstances.put(clsName, cmd);
        }

        return cmd;
    }

    /**
     * 利用sax解析器，解析命令配置文件
     */
    static class CommandParser extends DefaultHandler {

        private CharArrayWriter contents;

        private Hashtable props;

        private String command;

        private String name;

        private String className;

        final FormAccessCommand owner;

        CommandParser(FormAccessCommand command) {
            owner = command;
            contents = new CharArrayWriter();
            props = new Hashtable();
            // The element name that ends one entry; it is compared case-insensitively, like name
            // and class.
            this.command = "command";//$NON-NLS-1$
        }

        public void startElement(String namespaceURI, String localName,
                String qName, Attributes attr) throws SAXException {
            // Resetting at every start tag makes contents hold only the text after the latest
            // start tag, so for a name element it is just the name.
            contents.reset();
        }

        public void endElement(String namespaceURI, String localName,
                String qName) throws SAXException {
            if (localName.equalsIgnoreCase("name"))//$NON-NLS-1$
                name = contents.toString();
            else if (localName.equalsIgnoreCase("class"))//$NON-NLS-1$
                className = contents.toString();
            else if (localName.equalsIgnoreCase(command))
                props.put(name, className);
        }

        public void characters(char[] ch, int start, int length)
                throws SAXException {
            contents.write(ch, start, length);
        }

        public Hashtable getCommands() {
            return props;
        }
    }
}
