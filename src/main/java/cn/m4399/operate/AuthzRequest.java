/*
 * Builds signed authorization request parameters. buildParams sends version, data, capability id
 * and function type, where funcType stays authz until setFuncType changes it, and the name serves
 * as the secret.
 */
package cn.m4399.operate;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthzRequest extends Signer {
    private final String name;
    private final String version;
    private final String data;
    private String funcType = "authz";
    private String capaId;

    public AuthzRequest(String name, String version, String data) {
        this.name = name;
        this.version = version;
        this.data = data;
    }

    @Override
    public String getSecret() {
        return name;
    }

    @Override
    protected String prepareInput(String userSign) {
        return null;
    }


    @Override
    public JSONObject buildParams() {
        JSONObject result = new JSONObject();
        try {
            result.put("ver", version);
            result.put("data", data);
            // userCapaid is left out when setCapaId was never called, because org.json's put with
            // a null value removes the key.
            result.put("userCapaid", capaId);
            result.put("funcType", funcType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setFuncType(String funcType) {
        this.funcType = funcType;
    }

    public void setCapaId(String capaId) {
        this.capaId = capaId;
    }
}
