package com.evtania.app.support.appcompat;

import com.evtania.app.support.Params;

import java.util.List;
import java.util.Map;

/**
 * Turns document bytes into what the office program reads (decode) and back for the upload
 * (encode), for the documents it says it is assignable for.
 */
public interface DocumentDataProvider {

    enum CallbackType {
        DOWNLOAD, UPLOAD
    }

    boolean isAssignableFor(String url, Map<String, String> requestHeaders, Map<String, List<String>> responseHeaders,
                            Params.DataType dataType, CallbackType callbackType);

    byte[] decode(byte[] bytes) throws Exception;

    byte[] encode(byte[] bytes) throws Exception;
}
