/*
 * Pairs a file to edit with a fragment position index. Both are set once in the constructor and
 * have no setters.
 */
package com.solnotra.mesinkasir.model;

import java.io.File;

public class FileEditRequest {
    File fileToEdit;
    int fragmentPosition;

    public FileEditRequest(File fileToEdit, int fragmentPosition) {
        this.fileToEdit = fileToEdit;
        this.fragmentPosition = fragmentPosition;
    }

    public File getFileToEdit() {
        return fileToEdit;
    }

    public int getFragmentPosition() {
        return fragmentPosition;
    }
}
