/*
 * Callback that receives the result text of a backup upload.
 */
package com.solnotra.mesinkasir;

public interface BackupCallback {
    void onResult(String serverResponse);
}
