/*
 * Gson type token for ScanJsonResult; the constructor ignores its scanner argument.
 */
package app.scan;

import com.google.gson.reflect.TypeToken;
import com.dorrevex.secureaplus.model.ScanJsonResult;

class ScanJsonResultToken extends TypeToken<ScanJsonResult> {
    ScanJsonResultToken(PackageScanner scanner) {

    }
}
