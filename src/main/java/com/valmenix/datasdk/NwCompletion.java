/*
 * Reports a post's outcome; FileUploadTask deletes the file on success, requeues on failure.
 */
package com.valmenix.datasdk;

interface NwCompletion {
    void success();
    void failure();
}
