/*
 * Carries a method, format and appkey with a mutable string parameter map.
 */
package com.pingan.pavoipphone.model;

import java.util.HashMap;

public class RequestObject {

    public String method;
    public String format;
    public String appkey;
    public HashMap<String, String> map = new HashMap<>();

}
