/*
 * Sends a serialized Java object to an HTTP endpoint and reads serialized objects back. The
 * endpoint URL comes either from host, port and path, each keeping a default when blank, or
 * directly from a URL string. Either constructor also stores the new object in a static field that
 * getInstance returns. request adds type and an optional command as query parameters, writes the
 * param with ObjectOutputStream, then reads a String return code followed by the result object.
 * Exceptions raised during the exchange are logged and turn into a null result.
 */
package com.neusoft.form.vml.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class OrgServerDelegate {

  public static final String PROP_FILE= "toollistener.properties";
  public static final String PROP_PORT = "port";
  public static final String PROP_HOST = "host";
  public static final String PROP_PATH = "path";

  public static String  REQUEST_PARAM_TYPE = "type";
  public static String  REQUEST_PARAM_COMMAND = "command";

  /**
   * A return code equal to this value makes request call login and then repeat the whole request.
   */
  private static String RTNCODE_SESSION_TIMEOUT = "10001";

  private String  host = "localhost";
  private String  port = "8080";
  private String  path = "/eapdomain/toollistener";

  /**
   * Holds the most recently built instance, and getInstance returns null until a constructor has
   * run.
   */
  private static OrgServerDelegate delegate = null;

  public static OrgServerDelegate getInstance(){
      return delegate;
  }
  public OrgServerDelegate(String tempHost, String tempPort,String tempPath) {
      if(tempHost!=null && !tempHost.equals(""))
      {
          host = tempHost;
      }
      if(tempPort!=null && !tempPort.equals(""))
      {
          port = tempPort;
      }
      if(tempPath!=null && !tempPath.equals(""))
      {
          path = tempPath;
      }
      constructURL();

      delegate = this;
  }

  /**
   * The URL is used exactly as given, while host, port and path keep their defaults and do not
   * describe it.
   */
  public OrgServerDelegate(String url) {
      servletURL = url;
      delegate = this;
  }

  private void constructURL()
  {
      StringBuffer buf = new StringBuffer();
      buf.append("http://");
      buf.append(host);
      buf.append(":");
      buf.append(port);
      buf.append(path);
      servletURL = buf.toString();
  }
  public String getHost()
  {
      return host;
  }
  public String getPort()
  {
      return port;
  }
  public String getPath()
  {
      return path;
  }
  public String getURL()
  {
      return servletURL;
  }
  /**
   * Returns true for any arguments, so the timeout branch in request always takes the retry path.
   */
  public boolean login(String userName, String pwd)
  {
      return true;
  }

    String user = "";
    String pwd = "";

  private String servletURL = "";

  private static Logger logger = Logger.getLogger("UniEAP_Form");

  /**
   * A null or empty type returns null without contacting the server.
   */
  public Object request(String type, String command, Object param) throws Exception{
      if(type==null || type.equals(""))
      {
          logger.info("["+"toollistener"+"]  request param named type not found");
          return null;
      }
      Object rtnObject = null;

      // Example: type org and command query give ?type=org&command=query, while a null or empty
      // command leaves only ?type=org.
      String requestParam = "?" + REQUEST_PARAM_TYPE + "=" + type;
      if(command != null && !command.equals(""))
      {
          requestParam += "&" + REQUEST_PARAM_COMMAND + "=" + command;;
      }

      String m_webServerStr = servletURL + requestParam;
      String rtnCode = "";
      try {
         URL url = new URL(m_webServerStr);

         URLConnection con = url.openConnection();

         // Output must be enabled before getOutputStream so the param can travel as the request
         // body, which is written and closed before the reply is read.
         con.setDoOutput(true);
         con.setDoInput(true);
         con.setUseCaches(false);
         con.setRequestProperty("Content-Type", "application/octet-stream");

         OutputStream outputStream = con.getOutputStream();
         ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(outputStream));
         out.writeObject(param);
         out.flush();
         out.close();
         ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(con.getInputStream()));
         // The first object in the reply must be a String return code; anything else raises a
         // ClassCastException that the catch below turns into a null result.
         rtnCode = (String)in.readObject();
         if(rtnCode != null && rtnCode.equals(RTNCODE_SESSION_TIMEOUT))
         {
              if(login(user, pwd))
              {
                  return request(type, command, param);
              }else
              {
                  logger.info("["+"toollistener"+"]  session timeout and reconnect failure");

                  throw  new java.lang.Exception("["+"toollistener"+"]  session timeout and reconnect failure");
              }
         }
         // The second object in the reply is the result handed back to the caller.
         rtnObject = in.readObject();

      }catch (Exception fe) {
          fe.printStackTrace();
          logger.info("["+"toollistener"+"]  request handle failure");
          logger.error(fe);
      }
      // The result is null when anything in the exchange failed, since the catch block swallows
      // every exception, including the reconnect failure.
      return rtnObject;
  }

  public Object request(String type, Object obj) throws Exception{
      // Shortcut for a request without a command, so only the type query parameter is sent.
      return request(type, null, obj);
  }

}
