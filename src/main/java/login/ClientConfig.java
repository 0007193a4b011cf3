/*
 * Holds the per-carrier login credentials and provider priority lists that the server sends as an
 * encrypted JSON string. parse decrypts the config field and hands the plain JSON to parseConfig.
 * parseConfig fills the app credentials, the fixed API urls, the filtered provider lists and the
 * set of minor types skipped for new numbers. During login, resolveMinorType picks the minor type
 * at the current index in the list for the SIM's carrier and records that list's key in major.
 * hasNextIndex, advanceIndex and resetIndex then move that index so callers can try the next
 * provider.
 */
package login;

import android.util.Base64;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.JsonResponse;
import cn.m4399.operate.Logger;

import cn.m4399.operate.ParamMap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration required by the SDK, loaded from the server.
 */
public class ClientConfig implements JsonResponse, Serializable {
    // Minor types
    private static final ParamMap<String, MinorTypeMap> minorTypesByCarrier = new ParamMap<String, MinorTypeMap>()
            .with("mobile", new MinorTypeMap()
                    .with("", "CmMobile")
                    .with("unicom", "CuMobile")
                    .with("tianyi", "CtMobile"))
            .with("unicom", new MinorTypeMap()
                    .with("", "CmUnicom")
                    .with("unicom", "CuUnicom")
                    .with("tianyi", "CtUnicom"))
            .with("telecom", new MinorTypeMap()
                    .with("", "CmTelecom")
                    .with("unicom", "CuTelecom")
                    .with("tianyi", "CtTelecom"));
    /**
     * IV handed to the CBC cipher in decrypt.
     */
    private static final byte[] iv = new byte[]{};
    // Tianyi app, credentials and service
    private String ctAppId;
    private String ctSecret;
    /**
     * ctApi, cuApi and cmApi are not read from the server; parseConfig builds them with
     * ServerUrls.
     */
    private String ctApi;
    // Unicom app, credentials and service
    private String cuSecret;
    private String cuPublicKey;
    private String cuApi;
    // Mobile app, credentials and service
    private String cmAppId;
    private String cmSecret;
    private String cmApi;
    // Login providers priory for each mobile carrier
    private JSONObject providers;
    // Key of the providers list in use
    String major;
    // Provider index in the major config of current SIM card
    private int index;
    // Minor types that are skipped for new phone numbers
    final Set<String> newerCheckSet = new HashSet<>();

    /**
     * Builds the same url that parseConfig stores in cuApi, but needs no loaded config.
     */
    public static String getUnicomPage() {
        return ServerUrls.buildApiUrl("passport-unicom.html");
    }

    /**
     * Returns the decrypted text, or an empty string if any step throws. parse then fails to parse
     * that empty text, which leaves the config unloaded.
     */
    private static String decrypt(String encrypted) {
        try {
            // Strip escaping backslashes
            String base64 = encrypted.replaceAll("\\\\", "");
            DESKeySpec keySpec = new DESKeySpec("".getBytes("utf-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // The ciphertext is Base64 without line wrapping. It is decrypted as DES in CBC mode
            // with PKCS5 padding, and the bytes are read back as UTF-8.
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            IvParameterSpec param = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, param);

            return new String(
                    cipher.doFinal(Base64.decode(base64.getBytes("utf-8"), Base64.NO_WRAP)),
                    "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public String getCmApi() {
        return cmApi;
    }

    public String getCmAppId() {
        return cmAppId;
    }

    public String getCmSecret() {
        return cmSecret;
    }

    public String getCtApi() {
        return ctApi;
    }

    public String getCtAppId() {
        return ctAppId;
    }

    public String getCtSecret() {
        return ctSecret;
    }

    public String getCuSecret() {
        return cuSecret;
    }

    public String getCuPublicKey() {
        return cuPublicKey;
    }

    /**
     * True when parseConfig found this minor type in newerCheck. resolveMinorType refuses such
     * types for new phone numbers.
     */
    public boolean isNewerChecked(String minorType) {
        return newerCheckSet.contains(minorType);
    }

    /**
     * mnc here is a carrier key such as "telecom", not an operator code. Example: with mnc
     * "telecom", providerAlias gives major "tianyi". A provider list ["tianyi","unicom"] at index
     * 1 then yields "unicom", which the telecom row of minorTypesByCarrier turns into "CuTelecom".
     * An empty result means no usable provider: no config, unknown carrier, empty list, index past
     * the end, or a type in newerCheckSet when newPhoneNo is true.
     */
    public String resolveMinorType(boolean newPhoneNo, String mnc) {
        if (providers == null) {
            return "";
        }

        String major = Carrier.providerAlias.get(mnc);
        if (major == null || providers == null) {
            return "";
        }
        // Stored so hasNextIndex reads the same list later. It is set before the list is checked,
        // so it changes even when this call returns empty.
        this.major = major;

        // e.g: "mobile" -> {"unicom": "CuMobile", "tianyi": "CtMobile"}
        MinorTypeMap minorTypeMap = minorTypesByCarrier.get(mnc);
        JSONArray jArray = providers.optJSONArray(major);
        Logger.verbose("newPhoneNo: %s, mnc: %s, major: %s, minorTypes: %s, newerCheckConfig: %s",
                newPhoneNo, mnc, this.major, minorTypeMap, newerCheckSet);
        if (minorTypeMap == null || jArray == null || jArray.length() <= 0) {
            return "";
        }

        // Get the user type from config by its order
        String minor = jArray.optString(index, "");
        Logger.verbose("=========== index:%s minor: %s, jArray: %s", index, minor, jArray);
        // A provider name missing from this carrier's row also maps to empty.
        minor = minorTypeMap.getOrDefault(minor, "");

        if (newPhoneNo && newerCheckSet.contains(minor)) {
            return "";
        }

        return minor;
    }

    /**
     * True when at least one entry follows index in the list for major. With three entries, index
     * 1 gives 2 > 1, which is true, and index 2 gives false. It reads the major set by the last
     * resolveMinorType call.
     */
    public boolean hasNextIndex() {
        if (providers != null) {
            JSONArray jArray = providers.optJSONArray(major);
            if (jArray != null && jArray.length() - 1 > index) {
                return true;
            }
        }
        return false;
    }

    /**
     * ProviderCallback.retryOrFinish calls this only after hasNextIndex returned true.
     */
    public void advanceIndex() {
        ++index;
    }

    /**
     * Missing sections leave the matching fields untouched. providers is always replaced, so a
     * config that reaches this method counts as loaded even with no provider section.
     */
    void parseConfig(JSONObject json) {
        JSONObject app = json.optJSONObject("app");
        if (app != null) {
            // The telecom and mobile credential sections are looked up under their providerAlias
            // names, and the unicom section under the literal "unicom".
            JSONObject ct = app.optJSONObject(Carrier.providerAlias.get("telecom"));
            if (ct != null) {
                ctAppId = ct.optString("appId");
                ctSecret = ct.optString("secret");
            }

            JSONObject cu = app.optJSONObject("unicom");
            if (cu != null) {
                cuSecret = cu.optString("secret");
                cuPublicKey = cu.optString("key");
            }

            JSONObject cm = app.optJSONObject(Carrier.providerAlias.get("mobile"));
            if (cm != null) {
                cmAppId = cm.optString("appId");
                cmSecret = cm.optString("secret");
            }
        }

        ctApi = ServerUrls.buildApiUrl("passport-tianyi.html");
        cuApi = ServerUrls.buildApiUrl("passport-unicom.html");
        cmApi = ServerUrls.buildApiUrl("passport-cmcc.html");

        // Load providers and filter out invalid providers
        providers = new JSONObject();
        JSONObject jProviders = json.optJSONObject("provider");
        if (jProviders != null) {
            try {
                Iterator<String> iterator = jProviders.keys();
                while (iterator.hasNext()) {
                    String major = iterator.next();
                    JSONArray minors = jProviders.optJSONArray(major);
                    if (minors != null) {
                        JSONArray range = new JSONArray();
                        for (int i = 0; i < minors.length(); i++) {
                            // Any exception in this loop ends it, and only the lists already
                            // stored are kept.
                            String accountType = minors.getString(i);
                            // Keeps only names that equal the mobile or telecom alias or "unicom",
                            // in server order. A carrier key whose list ends up empty is still
                            // stored, and resolveMinorType treats it as having no provider.
                            if (Carrier.providerAlias.get("mobile").equals(accountType)
                                    || Carrier.providerAlias.get("telecom").equals(accountType)
                                    || "unicom".equals(accountType)) {
                                range.put(accountType);
                            }
                        }

                        providers.put(major, range);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Each entry is "<minor>-<major alias>"
        JSONArray jNewerCheck = json.optJSONArray("newerCheck");
        if (jNewerCheck != null) {
            for (int i = 0; i < jNewerCheck.length(); i++) {
                String cfg = jNewerCheck.optString(i);
                // Entries without exactly one dash are ignored. Example: "unicom-tianyi" finds the
                // carrier key whose alias is "tianyi", which is "telecom", and adds "CuTelecom".
                String[] slices = cfg.split("-");
                if (slices.length == 2) {
                    String minor = slices[0];
                    String major = slices[1];
                    for (Map.Entry<String, String> entry : Carrier.providerAlias.entrySet()) {
                        if (entry.getValue().equals(major)) {
                            MinorTypeMap minorTypeMap = minorTypesByCarrier.get(entry.getKey());
                            if (minorTypeMap != null) {
                                String type = minorTypeMap.get(minor);
                                if (type != null) {
                                    newerCheckSet.add(type);
                                }
                                // Stops at the first matching alias entry that has a minor type
                                // row, whether or not the minor name was in it.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * fetchLoginResult calls this so each search starts from the first provider.
     */
    public void resetIndex() {
        index = 0;
    }

    /**
     * False until parse has reached parseConfig; ConfigLoader caches only configs that pass this
     * check.
     */
    boolean isLoaded() {
        return providers != null;
    }

    /**
     * Asks JsonChecker for the value 100 in code and a non-empty result field.
     */
    @Override
    public boolean isSuccess(int code, JSONObject json) {
        return new JsonChecker().addValueCheck(100, "code")
                .addNotEmptyCheck("result")
                .check(json);
    }

    /**
     * A decryption failure gives an empty string, and the JSONException from parsing it is caught
     * here. The config then stays unloaded and the call does not fail.
     */
    @Override
    public void parse(JSONObject json) {
        try {
            String config = json.optString("config");
            String plain = decrypt(config);
            Logger.verbose("", plain);
            JSONObject jConfig = new JSONObject(plain);
            parseConfig(jConfig);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * ConfigLoader logs this string, so the secrets print as ***. App ids, public key, urls,
     * providers, major and index print as they are.
     */
    @Override
    public String toString() {
        return "ClientConfig{" +
                "ctKey='" + ctAppId + '\'' +
                ", ctSecret='***'" +
                ", ctApi='" + ctApi + '\'' +
                ", cuKey='***'" +
                ", cuPublicKey='" + cuPublicKey + '\'' +
                ", cuApi='" + cuApi + "" +
                cmAppId + '\'' +
                ", cmKey='***'" +
                ", cmApi='" + cmApi + '\'' +
                ", providers=" + providers +
                ", major='" + major + '\'' +
                ", index=" + index +
                '}';
    }

    /**
     * Overrides with only to return MinorTypeMap, so the chained calls in minorTypesByCarrier
     * type-check as MinorTypeMap.
     */
    private static final class MinorTypeMap extends ParamMap<String, String> {
        @Override
        public MinorTypeMap with(String key, String value) {
            super.with(key, value);
            return this;
        }
    }
}
