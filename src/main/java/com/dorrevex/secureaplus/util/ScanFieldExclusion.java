package com.dorrevex.secureaplus.util;

final class ScanFieldExclusion implements e.b.a.b_2 {
    @Override
    public boolean a(final e.b.a.c_2 f) {
        //include only these fields
        final String[] includedFields = {"filehash" ,"filesize" ,"packageName" };
        for(String s : includedFields) {
            if(f.a().equals(s)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean a(final Class<?> clazz) {
        return false;
    }
}
