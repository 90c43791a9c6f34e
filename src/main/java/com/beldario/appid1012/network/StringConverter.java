package com.beldario.appid1012.network;

import org.apache.commons.io.IOUtils;

import java.io.IOException;

import retrofit.converter.ConversionException;
import retrofit.mime.MimeUtil;
import retrofit.mime.TypedInput;

/**
 * Reads a retrofit response body as a String, in the charset its mime type names (UTF-8 when it
 * names none).
 */
public class StringConverter {

    public Object fromBody(TypedInput body) throws ConversionException {
        String charset = "UTF-8";
        if (body.mimeType() != null) {
            charset = MimeUtil.parseCharset(body.mimeType(), charset);
        }
        try {
            return IOUtils.toString(body.in(), charset);
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }
}
