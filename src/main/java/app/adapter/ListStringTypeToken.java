/*
 * Captures the List<String> type so Gson can parse LogsAdapter's JSON remark lists.
 */
package app.adapter;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class ListStringTypeToken extends TypeToken<List<String>> {
    final LogsAdapter adapter;

    ListStringTypeToken(LogsAdapter adapter) {
        super();
        this.adapter = adapter;
    }
}
