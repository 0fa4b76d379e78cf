/*
 * Log entry with an index, a source, activity text, a date-time string and a remark list kept as a
 * JSON string. The four-argument constructor serializes the remarks with Gson, getRemarkArray
 * parses them back, and setRemark stores raw text unchanged.
 */
package com.dorrevex.secureaplus.model;

import com.google.gson.Gson;

public class LogsInfo {

    private int _index;

    private String _source;

    private String _remark;

    private String _date_time;

    private String _activity_log;

    public LogsInfo() {

    }

    public LogsInfo(String dateTime, String source, String activityLog, String[] remarks) {

        this._date_time = dateTime;
        this._source = source;
        this._activity_log = activityLog;

        Gson gsonInstance = new Gson();

        if (remarks == null) {

            // A null array is replaced by ModelConstants.EMPTY_STRINGS before serializing, so this
            // constructor never leaves _remark null.
            this._remark = gsonInstance.toJson(ModelConstants.EMPTY_STRINGS);
        } else {

            this._remark = gsonInstance.toJson(remarks);
        }
    }

    public String getActivityLog() {

        return _activity_log;
    }

    public String getDateTime() {

        return _date_time;
    }

    public int getIndex() {

        return _index;
    }

    public String getRemark() {

        return _remark;
    }

    public String[] getRemarkArray() {

        // Builds a new Gson on each call. For example, remarks {"a","b"} were stored as ["a","b"]
        // and come back as a two-element array; text given to setRemark must be a JSON string
        // array to parse.
        return new Gson().fromJson(_remark, String[].class);
    }

    public String getSource() {

        return _source;
    }

    public void setActivityLog(String activityLog) {

        this._activity_log = activityLog;
    }

    public void setDateTime(String dateTime) {

        this._date_time = dateTime;
    }

    public void setIndex(int index) {

        this._index = index;
    }

    public void setRemark(String remark) {

        this._remark = remark;
    }

    public void setSource(String source) {

        this._source = source;
    }
}
