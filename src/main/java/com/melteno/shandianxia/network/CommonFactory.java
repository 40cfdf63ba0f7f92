/*
 * Builds the typed response object for a raw JSON reply. A null class parses only the common
 * fields through CommonResponse.fromJson. A fixed set of order-related classes parse themselves
 * through constructors that take the JSON string. Any other class goes to Gson, which maps JSON
 * keys to fields by name.
 */
package com.melteno.shandianxia.network;

import com.google.gson.Gson;
import com.melteno.shandianxia.adapter.GetOrderDetailAdapter;
import com.melteno.shandianxia.mode.DispatchBean;
import com.melteno.shandianxia.mode.GetOrderList;
import com.melteno.shandianxia.mode.ReturnGoodsBean;
import com.melteno.shandianxia.mode.TakeGoodsBean;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonFactory {
    public static CommonResponse fromJson(String json, Class<?> clz){
        CommonResponse result = null;
        // Example: a null class with malformed JSON prints the stack trace and returns null, which
        // CommonRequest turns into a ParseError.
        if (clz == null){
            try{
                // 公共数据, 直接解析
                result = new CommonResponse();
                JSONObject commonJson = new JSONObject(json);

                result.fromJson(commonJson);
                return result;
            }
            catch(JSONException e){
                e.printStackTrace();
                return null;
            }
        }
        // Matching uses exact class equality, so a subclass of one of these types does not match
        // and falls through to Gson.
        if (clz.equals(GetOrderList.class)){
            return new GetOrderList(json);
        }
        if (clz.equals(TakeGoodsBean.class)){
            return new TakeGoodsBean(json);
        }
        if (clz.equals(TakeGoodsBean.TakeGoodsOrderList.class)){
            return new TakeGoodsBean.TakeGoodsOrderList(json);
        }
        if (clz.equals(DispatchBean.class)){
            return new DispatchBean(json);
        }
        if (clz.equals(DispatchBean.DispatchOrderList.class)){
            return new DispatchBean.DispatchOrderList(json);
        }
        if (clz.equals(ReturnGoodsBean.class)){
            return new ReturnGoodsBean(json);
        }
        if (clz.equals(ReturnGoodsBean.ReturnGoodsList.class)){
            return new ReturnGoodsBean.ReturnGoodsList(json);
        }
        if (clz.equals(GetOrderDetailAdapter.GrabOrderResponse.class)){
            return new GetOrderDetailAdapter.GrabOrderResponse(json);
        }
        // The cast requires clz to extend CommonResponse; fields with no matching JSON key keep
        // their default values.
        Gson gson = new Gson();
        result = (CommonResponse) gson.fromJson(json, clz);
        return result;
    }
}
