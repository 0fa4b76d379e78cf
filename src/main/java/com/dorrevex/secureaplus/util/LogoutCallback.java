package com.dorrevex.secureaplus.util;

import com.facebook.J;
import com.facebook.N;

final class LogoutCallback implements J.b_2 {
    @Override
    public void a(final N response) {
        com.facebook.login.J.a().b();
    }
}
