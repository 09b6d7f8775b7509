/*
 * Deletes a form template chosen by name, where the name arrives in the request body rather than
 * in a parameter. The body is a four-byte big-endian length followed by that many bytes, read
 * through readBytes. Replies match the other delete commands: DELETE_SUCCESS, an OBJECT_NOT_FOUND
 * message, or an ERROR message for FormDBException. A negative length, a body that ends early, or
 * an empty name leaves execute as an exception.
 */
package com.neusoft.form.manage.server;

import com.neusoft.form.api.FormDBException;
import com.neusoft.form.api.FormPersistManager;
import com.neusoft.form.manage.util.FormConstants;
import com.neusoft.form.manage.util.FormMsgWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 表单模块：根据formName删除表单模版
 */
public class DeleteFormTemplateCommand extends DefaultFormCommand {

    private static Logger logger = Logger.getLogger(DeleteFormCommand.class);

    private static ResourceBundle bundle = ResourceBundle
            .getBundle("com.neusoft.form.resource.ApplicationResources");

    public void execute(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        super.execute(request, response);
        ObjectOutputStream out = new ObjectOutputStream(response
                .getOutputStream());
        try {
            DataInputStream in = new DataInputStream(request
                    .getInputStream());
            // DataInputStream.readInt reads the length big-endian; a negative value is refused
            // before any bytes are read.
            int len = in.readInt();
            if (len < 0)
                throw new IOException("Invalid data length: " + len); //$NON-NLS-1$
            // The bytes are decoded with the platform default charset, so client and server must
            // use the same encoding for non-ASCII names.
            String formName = new String(readBytes(in, len));
            if ((formName == null) || formName.equals(""))//$NON-NLS-1$
                throw new Exception(bundle.getString("form.error.noform"));
            in.close();
            FormPersistManager manager = getManagerFactory()
                    .getFormPersistManager();
            // The lookup is by template name; a name with no template gets OBJECT_NOT_FOUND and
            // the delete is not attempted.
            if (!manager.containFormTemplate(formName)) {
                FormMsgWriter.writeMessage(out, FormConstants.OBJECT_NOT_FOUND, bundle
                        .getString("form.error.noobject")); //$NON-NLS-1$
                logger.info(bundle.getString("form.error.noobject")); //$NON-NLS-1$
                out.close();
                return;
            }
            manager.deleteFormTempleteByName(formName);
            out.writeByte(FormConstants.DELETE_SUCCESS);
            out.flush();
            out.close();
        } catch (FormDBException e) {
            e.printStackTrace();
            FormMsgWriter.writeMessage(out, FormConstants.ERROR,
                    "Error Message: " + e.getMessage()); //$NON-NLS-1$
            logger.error("Error Message: " + e.getMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 4096, because one read may return fewer bytes
     * than asked. For len 10000, full reads take 4096, 4096 and 1808 bytes. A stream that ends
     * early throws EOFException, and len 0 returns an empty array.
     */
    private static byte[] readBytes(DataInputStream in, int len)
            throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }
}
