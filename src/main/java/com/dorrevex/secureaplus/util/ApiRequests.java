/*
 * Builds server request bodies in two forms. The query builders put fixed keys, in insertion
 * order, into a LinkedHashMap and join them as URL-encoded key=value pairs separated by '&'. The
 * JSON builders put their arguments into a JSONObject, encrypt its text with AesCrypt.encrypt and
 * mostly prefix the result with "info=". Exceptions are logged through Timber and never thrown on:
 * a failed JSON step returns null, a failed encryption leaves the ciphertext null, and a failed
 * encoding returns whatever pairs were built so far.
 */
package com.dorrevex.secureaplus.util;

import android.os.Build;

import com.dorrevex.secureaplus.model.ScanAppInfo;

import com.google.gson.GsonBuilder;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

public class ApiRequests {

    /**
     * The result starts "Version=1.0&OS=Android+..." because URLEncoder turns spaces into '+' and
     * parentheses into %28 and %29, so the readable text in OS and CPU arrives encoded.
     */
    public static String buildDeviceInfo() {
        String versionString = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
        // SUPPORTED_ABIS lists ABIs in order of preference, so index 0 is the device's primary
        // ABI.
        String cpu = Build.SUPPORTED_ABIS[0] + " (" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.DEVICE + ")";
        // InsideVM is sent as 1 or 0, not true or false; it is 1 when the build fingerprint
        // contains "generic".
        boolean isVirtualMachine = Build.FINGERPRINT.contains("generic");

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Version", "1.0");
        params.put("OS", versionString);
        params.put("CPU", cpu);
        params.put("Mem", AppUtils.readTotalMemory());
        params.put("InsideVM", isVirtualMachine ? 1 : 0);

        StringBuilder postData = new StringBuilder();
        try {
            // The '&' is added before every pair except the first, which is detected by the
            // builder still being empty.
            for (Map.Entry<String, Object> param : params.entrySet()) {

                if (postData.length() != 0) {
                    postData.append('&');
                }

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                // String.valueOf turns a null value into the text "null" and a number into its
                // decimal text.
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch(Exception ex) {
            Timber.e(ex);

        }
        return postData.toString();
    }


    public static String buildVersionQuery(String deviceId, String version) {
        String majorVer = null;
        String minorVer = null;
        // Splits version at its first dot: "5.12" gives MajorVer 5 and MinorVer 12, and "1.2.3"
        // gives 1 and "2.3". A non-null version with no dot makes substring(0, -1) throw
        // StringIndexOutOfBoundsException, which is outside the try. A null version sends the text
        // "null" for both.
        if(version != null) {
            majorVer = version.substring(0, version.indexOf("."));
            minorVer = version.substring(version.indexOf(".")+1);
        }


        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Version", "1.0");
        params.put("MachineID", deviceId);
        params.put("MajorVer", majorVer);
        params.put("MinorVer", minorVer);
        params.put("Edition", "Android");

        StringBuilder postData = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {

                if (postData.length() != 0) {
                    postData.append('&');
                }

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch(Exception ex) {
            Timber.e(ex);

        }
        return postData.toString();

    }

    /**
     * The boolean and the long id go into the JSON as true/false and a number, not as strings. Any
     * null string argument, here and in the other JSON builders, is left out of the JSON, since
     * JSONObject.put with a null value removes the key.
     */
    public static String buildApproveRequest(String token, String deviceId, long recordId, boolean approved, String remarks) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("token", token);
            jsonData.put("machineId", deviceId);
            jsonData.put("id", recordId);
            jsonData.put("approve", approved);
            jsonData.put("remarks", remarks);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		// If encrypt threw, encryptedString is still null, and the concatenation yields the
		// literal "info=null".
		return "info=" + encryptedString;
    }

    /**
     * Unlike the other JSON builders, this returns the bare ciphertext with no "info=" prefix, and
     * null when encryption fails.
     */
    public static String buildFeedbackRequest(String deviceId, String email, String feedback) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("email", email);
            jsonData.put("description", feedback);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return encryptedString;
    }

    public static String buildFileInfoRequest(String token, String deviceId, String fileHash, long fileSize, String selectedDevice) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("token", token);
            jsonData.put("machineId", deviceId);
            jsonData.put("sha256", fileHash);
            jsonData.put("filesize", fileSize);
            jsonData.put("selectedMachineId", selectedDevice);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * The caller's deviceId is sent as "machineId" while selectedDevice is sent as "deviceId", so
     * the two names cross over.
     */
    public static String buildDeviceRequest(String token, String deviceId, String selectedDevice, String deviceName) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("token", token);
            jsonData.put("machineId", deviceId);
            jsonData.put("deviceId", selectedDevice);
            jsonData.put("deviceName", deviceName);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * subscribe is sent as a JSON number under "promoTerm". The password is placed in the JSON as
     * given, before encryption.
     */
    public static String buildRegisterRequest(String email, String password, String firstName, String lastName, int subscribe, String deviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("email", email);
            jsonData.put("password", password);
            jsonData.put("firstname", firstName);
            jsonData.put("lastname", lastName);
            jsonData.put("promoTerm", subscribe);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * Serializes each ScanAppInfo, keeping only the fields that ScanFieldExclusion allows, and
     * logs the JSON. It then backslash-escapes every double quote before form encoding.
     */
    public static String buildScanRequest(List<ScanAppInfo> list, String deviceId) {
        ScanFieldExclusion exclusionStrategy = new ScanFieldExclusion();
        GsonBuilder extBuilder = new GsonBuilder();
        extBuilder.setExclusionStrategies(exclusionStrategy);
        String filesJson = extBuilder.create().toJson(list);
        Timber.i(filesJson);
        // In the replacement string, "\\\\\"" is a literal backslash followed by a quote, so
        // {"filesize":10} becomes {\"filesize\":10}; URLEncoder then encodes these as %5C%22.
        filesJson = filesJson.replaceAll("\"", "\\\\\"");

        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Version", "1.0");
        params.put("files", filesJson);
        params.put("MachineID", deviceId);

        StringBuilder postData = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {

                if (postData.length() != 0) {
                    postData.append('&');
                }

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch(Exception ex) {
            Timber.e(ex);
        }
		return postData.toString();
    }

    public static String buildMachineQuery(String machineId, String scanId) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("Version", "1.0");
        // Key names vary between builders (machine_id here, MachineID in buildVersionQuery), so
        // each must be kept exactly as written.
        params.put("machine_id", machineId);
        params.put("id", scanId);

        StringBuilder postData = new StringBuilder();
        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {

                if (postData.length() != 0) {
                    postData.append('&');
                }

                postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                postData.append('=');
                postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch(Exception ex) {
            Timber.e(ex);

        }
        return postData.toString();
    }

    /**
     * selectedDeviceId goes under "selectedMachineId", the same key that buildFileInfoRequest uses
     * for its selected device.
     */
    public static String buildSelectRequest(String token, String deviceId, String selectedDeviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("token", token);
            jsonData.put("machineId", deviceId);
            jsonData.put("selectedMachineId", selectedDeviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * uniqueDeviceId is sent as "uniqueId", the same key that buildUniqueIdRequest uses, alongside
     * machineId.
     */
    public static String buildLoginRequest(String email, String password, String deviceId, String uniqueDeviceId){
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;
        try {
            jsonData.put("email", email);
            jsonData.put("password", password);
            jsonData.put("machineId", deviceId);
            jsonData.put("uniqueId", uniqueDeviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }
        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());

        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * Uses the same keys as buildRegisterRequest, except that facebookToken replaces the password
     * under "facebookId", the key that buildFacebookLoginRequest also sends.
     */
    public static String buildFacebookRegisterRequest(String email, String facebookToken, String firstName, String lastName, int subscribe, String deviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("email", email);
            jsonData.put("facebookId", facebookToken);
            jsonData.put("firstname", firstName);
            jsonData.put("lastname", lastName);
            jsonData.put("promoTerm", subscribe);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    public static String buildFacebookLoginRequest(String facebookId, String deviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("facebookId", facebookId);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    public static String buildUniqueIdRequest(String uniqueId, String deviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("uniqueId", uniqueId);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }

    /**
     * The smallest payload: only token and machineId, a pair that every token-carrying builder
     * also sends.
     */
    public static String buildTokenRequest(String token, String deviceId) {
        JSONObject jsonData = new JSONObject();
        String encryptedString = null;

        try {
            jsonData.put("token", token);
            jsonData.put("machineId", deviceId);

        } catch (Exception ex) {
            Timber.e(ex);
            return null;
        }

        try {
            encryptedString = AesCrypt.encrypt(jsonData.toString());
        } catch (Exception ex) {
            Timber.e(ex);
        }
		return "info=" + encryptedString;
    }
}
