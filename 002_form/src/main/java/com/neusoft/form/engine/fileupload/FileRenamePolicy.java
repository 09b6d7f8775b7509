/*
 * Interface with one method that maps a File to the File it should become.
 */
package com.neusoft.form.engine.fileupload;

import java.io.File;

public interface FileRenamePolicy {

    
    public File rename(File file);
}
