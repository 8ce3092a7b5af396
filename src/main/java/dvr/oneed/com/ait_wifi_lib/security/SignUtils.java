/*
 * Signs and checks key/value parameter maps. buildSignContent turns a map into one fixed-order
 * string; addSign signs that string with RsaUtils.sign, and verifySign checks it with
 * RsaUtils.verify.
 */
package dvr.oneed.com.ait_wifi_lib.security;

import android.text.TextUtils;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SignUtils {
    /**
     * 验证签名
     */
    public static boolean verifySign(Map<String,Object> params,String publicKey){
        String sign = (String)params.get("sign");
        // Removing "sign" before building the content makes the checked string match the one
        // addSign signed; the removal changes the caller's map.
        params.remove("sign");
        return RsaUtils.verify(buildSignContent(params),sign,publicKey);
    }


    /**
     * 添加签名数据
     */
    public static void addSign(Map<String,Object> params,String privateKey){
        // The content is built before "sign" is put into the map, so the signature covers every
        // other entry.
        params.put("sign", RsaUtils.sign(buildSignContent(params),privateKey));
    }

    /**
     * 根据key-value构建参数
     */
    public static String buildSignContent(Map<String, Object> map) {
        // A TreeMap sorts the keys, so {b=2, a=1} gives "a=1&b=2" whatever order the source map
        // uses.
        Map<String, Object> tmap = new TreeMap<>();
        tmap.putAll(map);
        Set<Map.Entry<String, Object>> entries = tmap.entrySet();

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> entry : entries) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String[]) {
                // An array value adds only its first element.
                value = ((String[]) value)[0];
            }
            if (TextUtils.isEmpty(sb.toString())) { // 第一个参数，前面没有&
                sb.append(key + "=" + value);
            } else {
                sb.append("&" + key + "=" + value);
            }
        }
        return sb.toString();
    }
}
