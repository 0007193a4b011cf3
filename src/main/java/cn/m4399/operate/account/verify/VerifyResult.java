package cn.m4399.operate.account.verify;

import model.KeyValueMap;

public class VerifyResult extends KeyValueMap<String, String> {
    @Override
    public VerifyResult put(String key, String value) {
        super.put(key, value);
        return this;
    }

}
