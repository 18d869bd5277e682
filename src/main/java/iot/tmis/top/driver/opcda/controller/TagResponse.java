/*
 * Holds an immutable message and data pair returned by the controller. The success factory sets
 * the message to "ok", and the failure factory pairs the error text with an empty list.
 */
package iot.tmis.top.driver.opcda.controller;

import java.util.Collections;

public class TagResponse {
    private final String msg;
    private final Object data;

    public TagResponse(String msg, Object data) {
        this.msg = msg;
        this.data = data;
    }

    public static TagResponse failedResponse(String msg) {
        return new TagResponse(msg, Collections.emptyList());
    }

    public static TagResponse successResponse(Object data) {
        return new TagResponse("ok", data);
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
