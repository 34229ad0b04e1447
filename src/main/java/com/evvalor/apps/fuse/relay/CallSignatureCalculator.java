package com.evvalor.apps.fuse.relay;

import java.util.Map;
import java.util.TreeMap;

/**
 * The relay API's call signature: the SHA-1 of every parameter's key followed by its value, in
 * ascending key order.
 */
public class CallSignatureCalculator {
    public static String Calculate(TreeMap<String, String> params) {
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            signed.append(param.getKey()).append(param.getValue());
        }
        return Crypto.toSHA1(signed.toString());
    }
}
