package com.evtania.app.support.callback;

import java.util.HashMap;

public class DocumentsEvents {

    public interface AnnotationPropertyValueProcessor {
        String process(String value);
    }

    public interface OnAnnotationAction {

        class Utilities {

            /**
             * Reads "key=value&key=value" (as CustomFields writes it) into a map, each value passed
             * through the processor. Null gives an empty map.
             */
            public static HashMap<String, String> processParams(String params, AnnotationPropertyValueProcessor processor) {
                HashMap<String, String> result = new HashMap<>();
                if (params != null) {
                    for (String pair : params.split("&")) {
                        int index = pair.indexOf('=');
                        if (index > 0) {
                            result.put(pair.substring(0, index), processor.process(pair.substring(index + 1)));
                        }
                    }
                }
                return result;
            }
        }
    }
}
