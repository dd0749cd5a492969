/*
 * Wraps the outcome of a save request as a one-entry map whose "statusCode" is the enum's integer
 * code as a string, such as "0".
 */
package com.example.hello;

import java.util.HashMap;
import java.util.Map;

public class CreateResponse {

    StatusCode statusCode;

    CreateResponse(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> toJson() {
        Map<String, String> json = new HashMap<>();
        json.put("statusCode", "" + statusCode.code);
        return json;
    }

}
