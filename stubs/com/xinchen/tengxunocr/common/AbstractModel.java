// A stand-in for the Tencent Cloud SDK's AbstractModel (com.xinchen.tengxunocr, a repackaged cloud
// SDK that no served package replaces): models to and from the service's JSON, through fastjson.
package com.xinchen.tengxunocr.common;

import com.alibaba.fastjson.JSON;

public abstract class AbstractModel {
    public static <O> O fromJsonString(String json, Class<O> cls) {
        return JSON.parseObject(json, cls);
    }

    public static String toJsonString(AbstractModel obj) {
        return JSON.toJSONString(obj);
    }
}
