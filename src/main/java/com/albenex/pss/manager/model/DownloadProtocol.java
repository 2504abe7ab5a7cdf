/*
 * Lists the two download protocol values, HTTP and SSH.
 */
package com.albenex.pss.manager.model;

public enum DownloadProtocol {

    HTTP,
    SSH

}
