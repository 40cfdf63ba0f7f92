/*
 * Parses a URI whose query part is a JSON object placed after a fixed marker. It keeps the raw
 * URI, plus the action string and params map from that object. The constructor does all the work,
 * so the getters only return what it found. A null or empty URI, one matching neither marker, or
 * JSON without those keys leaves action and params null.
 */
package com.melteno.shandianxia.toolkit;

import com.alibaba.fastjson.JSONException;
import com.company.sdk.util.JsonMapper;
import com.company.sdk.util.StringUtil;

import java.util.Map;

public class NonstandardUriBuilder {

    protected String    schema;
    protected String    url;

    // daguanjia://operation?{"action":"login","params":{}}
    protected String    action;
    protected Map<String, Object> params;

    public NonstandardUriBuilder(String uri) {
        this.url = uri;
        if (StringUtil.isNotEmpty(uri)){
            // The daguanjia marker is checked first, so a URI containing both markers is parsed
            // from the text after the daguanjia one.
            if (uri.indexOf("daguanjia://operation?") != -1) {
                // Everything from the end of the marker to the end of the string is taken as JSON,
                // e.g. {"action":"save","params":{...}} for the URI in main.
                String tmpUrl = uri.substring(
                        uri.indexOf("daguanjia://operation?") + "daguanjia://operation?".length(), uri.length());
                try {
                    Map<String, Object> allParams = JsonMapper.json2map(tmpUrl);

                    // A null or empty JSON object leaves both fields null.
                    if (allParams != null && allParams.size() > 0) {
                        this.action = (String) allParams.get("action");
                        // A non-object "params" value fails this cast, caught below.
                        this.params = (Map<String, Object>) allParams.get("params");
                    }
                } catch (JSONException | ClassCastException e) {
                    // A non-text action or a non-object params leaves action and params null.
                    this.action = null;
                    e.printStackTrace();
                }
            } else if (uri.indexOf("bridge/operation?") != -1) {
                // This marker has no scheme, so it is found anywhere in the URI, e.g. inside an
                // http path.
                String tmpUrl = uri.substring(uri.indexOf("bridge/operation?") + "bridge/operation?".length(),
                        uri.length());
                try {
                    Map<String, Object> allParams = JsonMapper.json2map(tmpUrl);

                    if (allParams != null && allParams.size() > 0) {
                        this.action = (String) allParams.get("action");
                        this.params = (Map<String, Object>) allParams.get("params");
                    }
                } catch (JSONException | ClassCastException e) {
                    // As in the first branch, a failed parse or cast leaves action null.
                    this.action = null;
                    e.printStackTrace();
                }
            }
        }
        
    }

    public String getAction() {
        return action;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * Demo entry point: prints the action save, a comma, then the params map.
     */
    public static void main(String[] args) {
        NonstandardUriBuilder builder = new NonstandardUriBuilder(
                "daguanjia://operation?{\"action\":\"save\",\"params\":{\"key\":\"test\",\"value\":\"hello alice\"}}");
        System.out.print(builder.getAction() + "," + builder.getParams());
    }
}
