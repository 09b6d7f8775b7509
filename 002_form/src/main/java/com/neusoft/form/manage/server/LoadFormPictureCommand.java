/*
 * Sends one stored picture, chosen by the imageID and formID parameters, through the factory's
 * picture persist manager. On success the reply is the status byte, the type's length as an int,
 * the type's characters, the file name's length as an int, the file name's characters, and then
 * the raw picture bytes. writeChars writes two bytes per char, so a type of "png" is sent as the
 * int 3 followed by six bytes. A null picture yields an object-not-found message, and a
 * FormDBException is logged and sent as an error.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPicture;
import com.neusoft.form.api.FormPicturePersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LoadFormPictureCommand extends DefaultFormCommand {
  private static Logger logger = Logger.getLogger("UniEAP_Form");

  private static ResourceBundle bundle = ResourceBundle
      .getBundle("com.neusoft.form.resource.ApplicationResources");

  public void execute(HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    super.execute(request, response);

    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
    try {
      FormPicturePersistManager manager = this.getManagerFactory()
          .getFormPicturePersistManager();
      String imageID = request.getParameter("imageID");
      // Both identifiers are required; a missing one throws a plain Exception, which leaves
      // execute uncaught.
      if (imageID == null || imageID.equals("")) {
        throw new Exception(bundle.getString("form.error.noimage"));
      }
      String formId = request.getParameter("formID");
      if (formId == null || formId.equals("")) {
        throw new Exception(bundle.getString("form.error.noform"));
      }
      FormPicture picture = manager.loadPicture(imageID, formId);

      if (picture == null) {
        FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND, bundle
            .getString("form.error.noobject"));
        logger.error(bundle.getString("form.error.noobject"));
        out.close();
        return;
      }

      // The picture data must be an InputStream; a null value becomes an IOException, which is not
      // caught here either.
      InputStream in = (InputStream) picture.getData();
      if (in == null)
        throw new IOException(bundle.getString("form.error.dataerror"));

      out.writeByte(FormConstants.LOAD_SUCCESS);
      // The counts are in chars, not bytes, so the reader must read twice as many bytes as each
      // int states.
      out.writeInt(picture.getType().length());
      out.writeChars(picture.getType());
      out.writeInt(picture.getFile().length());
      out.writeChars(picture.getFile());

      byte[] buf = new byte[1024];
      int count = in.read(buf);
      // The copy runs until read returns -1, sending the picture bytes unchanged after the two
      // strings.
      while (count > 0) {
        out.write(buf, 0, count);
        count = in.read(buf);
      }

      out.flush();
      out.close();

    } catch (FormDBException e) {
      logger.error("LoadFormPictur Error Message: " + e.getMessage());
      FormMsgWriter.writeMessage(out, FormConstants.ERROR,
          "LoadFormPictur Error Message: " + e.getMessage());
    }

  }
}
