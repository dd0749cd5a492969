/*
 * Holds a file read's outcome as a string map for a channel reply: status code as a string, text
 * content and extension, the last two null on every failure.
 */
package com.example.hello;

import java.util.HashMap;
import java.util.Map;

public class ReadResponse {

    StatusCode statusCode;
    String content;
    String type;

    ReadResponse(StatusCode statusCode, String content, String type) {
        this.statusCode = statusCode;
        this.content = content;
        this.type = type;
    }

    public Map<String, String> toJson() {
        Map<String, String> json = new HashMap<>();
        json.put("statusCode", "" + statusCode.code);
        json.put("content", content);
        json.put("type", type);
        return json;
    }

}
