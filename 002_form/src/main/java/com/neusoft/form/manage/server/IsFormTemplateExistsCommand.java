/*
 * Answers whether a form template with a given name is stored. The request body carries a
 * four-byte big-endian length followed by that many bytes of the name. The name is looked up
 * through the factory's persist manager. The reply goes through an ObjectOutputStream on the
 * response: the success code, then one byte that is 1 if the template exists and 0 if not. A
 * FormDBException is logged and sent as an error message on the same stream; any other exception
 * leaves execute.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class IsFormTemplateExistsCommand extends DefaultFormCommand {

  private static Logger logger = Logger.getLogger("UniEAP_Form");

  private static ResourceBundle bundle = ResourceBundle
      .getBundle("com.neusoft.form.resource.ApplicationResources");

  public void execute(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    super.execute(request, response);

    // Opened before the try so the catch block can write its error reply on it; the constructor
    // already sends the object-stream header.
    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());

    try {
      DataInputStream in = new DataInputStream(request.getInputStream());
      // readInt takes four bytes big-endian, so the bytes 00 00 00 05 give a length of 5; a
      // negative length is rejected as a missing form.
      int len = in.readInt();
      if (len < 0) {
        throw new Exception(bundle.getString("form.error.noform"));
      }
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      byte[] buf = new byte[1024];
      int remaining = len;
      int count;
      // Reads at most 1024 bytes per pass and never past the declared length, e.g. 2500 is read as
      // 1024, 1024 and 452; end of stream stops the loop early and leaves a shorter name.
      while (remaining > 0
          && (count = in.read(buf, 0, Math.min(buf.length, remaining))) > 0) {
        data.write(buf, 0, count);
        remaining -= count;
      }
      // Decoded with the platform default charset; a declared length of zero yields the empty
      // string and is rejected next.
      String formName = new String(data.toByteArray());
      if (formName == null || formName.equals("")) {
        throw new Exception(bundle.getString("form.error.noform"));
      }

      in.close();
      FormPersistManager manager = this.getManagerFactory()
          .getFormPersistManager();
      boolean contain = manager.containFormTemplate(formName);

      // The status byte always comes before the found flag, so the client reads two bytes on
      // success.
      out.writeByte(FormConstants.LOAD_SUCCESS);

      if (contain)
        out.writeByte(1);
      else
        out.writeByte(0);
      out.flush();

      out.close();
    } catch (FormDBException e) {
      e.printStackTrace();
      logger.error("Error Message: " + e.getMessage());
      FormMsgWriter.writeMessage(out, FormConstants.ERROR,
          "Error Message: " + e.getMessage());
    }

  }
}
