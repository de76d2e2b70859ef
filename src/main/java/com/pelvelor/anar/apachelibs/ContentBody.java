/*
 * Describes one multipart body part that can write its bytes to a stream and give a file name.
 */
package com.pelvelor.anar.apachelibs;

import org.apache.http.entity.mime.content.ContentDescriptor;

import java.io.IOException;
import java.io.OutputStream;

public interface ContentBody extends ContentDescriptor {

    void writeTo(OutputStream out) throws IOException;

    String getFilename();

}
