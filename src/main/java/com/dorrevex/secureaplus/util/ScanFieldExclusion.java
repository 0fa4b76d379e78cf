/*
 * Makes Gson serialize only fields named filehash, filesize or packageName, on any class including
 * nested ones. Names are matched case-sensitively, and no class is ever skipped as a whole.
 */
package com.dorrevex.secureaplus.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

final class ScanFieldExclusion implements ExclusionStrategy {
    @Override
    public boolean shouldSkipField(final FieldAttributes f) {
        //include only these fields
        final String[] includedFields = {"filehash" ,"filesize" ,"packageName" };
        for(String s : includedFields) {
            if(f.getName().equals(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean shouldSkipClass(final Class<?> clazz) {
        return false;
    }
}
