/*
 * sign returns the lowercased MD5 of prepareInput's output; subclasses provide that input,
 * getSecret and buildParams.
 */
package cn.m4399.operate;

import org.json.JSONObject;

public abstract class Signer {

    public abstract String getSecret();

    protected abstract String prepareInput(String input);

    public String sign(String input) {
        return Md5Util.md5(prepareInput(input)).toLowerCase();
    }

    public abstract JSONObject buildParams();
}
