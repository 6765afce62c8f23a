/*
 * Accepts only names made of the owner's current file name, a dot and one or more digits, such as
 * A.txt.3.
 */
package com.calnera.api.stat;

import java.io.File;
import java.io.FilenameFilter;

class RotatedFileFilter implements FilenameFilter {

    final RotatingLogFile owner ;
    
    RotatedFileFilter(RotatingLogFile owner) {
        this.owner = owner ;
    }
    
    @Override
    public boolean accept(File dir, String filename) {
        return filename.matches(owner.file.getName() + "\\.\\d+");
    }

}
