/*
 * Writes one multipart/form-data field: a boundary line, the Content-Disposition header, a blank
 * line, the UTF-8 value and a CRLF, with no closing boundary. writeBytes keeps only each char's
 * low byte, so only the value can carry non-ASCII text.
 */
package com.dorrevex.secureaplus.util;

import java.io.DataOutputStream;
import java.io.IOException;

public class MultipartWriter {

    public static void writeFormField(DataOutputStream dataOutputStream, String name, String value) throws IOException {
        dataOutputStream.writeBytes("--GH2030JK4050ST10708931415926535ZPMOHCRAG\r\n");
        dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        dataOutputStream.writeBytes("\r\n");
        dataOutputStream.write(value.getBytes("UTF-8"));
        dataOutputStream.writeBytes("\r\n");
    }

}
