/*
 * Gson type token for ArrayList<String>, used to parse the saved package list.
 */
package app.scan;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class StringListToken extends TypeToken<ArrayList<String>> {
    StringListToken(AppLabelScanTask task) {

    }
}
