/*
 * Carries an optional context string, header map and Data body; fields not given to a constructor
 * stay null, and incoming messages are built with the three-argument form.
 */
package com.syroren.im;

import java.util.Map;

public class Message {
    private String context;
    private Map<String, String> headers;
    private Data body;
    public Message(Data body) {
        this.body = body;
    }
    public Message(Map<String,String> headers, Data body) {
        this.headers = headers;
        this.body = body;
    }
    public Message(String context, Map<String, String> headers, Data body) {
        this.context = context;
        this.headers = headers;
        this.body = body;
    }
    public String getContext() {
        return context;
    }
    public Map<String,String> getHeaders() { return headers; }
    public Data getBody() {
        return body;
    }
}
