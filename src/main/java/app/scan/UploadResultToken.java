/*
 * Gson type token for UploadJsonResult; the constructor ignores its scanner argument.
 */
package app.scan;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.UploadJsonResult;

class UploadResultToken extends TypeToken<UploadJsonResult> {
    UploadResultToken(PackageScanner scanner) {

    }
}
