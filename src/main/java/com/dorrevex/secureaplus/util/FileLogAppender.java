package com.dorrevex.secureaplus.util;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;

public class FileLogAppender extends h.a.b_2.a_2 {

    private static g.a.c_2 logger = g.a.d_2.a(FileLogAppender.class);

    public FileLogAppender(Context applicationContext) {
        configureLogging(applicationContext.getFilesDir() + "/logs");
    }

    private void configureLogging(String root) {
        final d.a.a.a.d_2 loggerContext = (d.a.a.a.d_2) g.a.d_2.b();
        loggerContext.s();

        final d.a.a.b.j.b_2<Object> appender = new d.a.a.b.j.b_2<>();
        appender.a(loggerContext);
        appender.a(true);
        appender.f(root + "/my-log-latest.log");

        final d.a.a.b.j.f_2<Object> fileSizePolicy = new d.a.a.b.j.f_2<>();
        fileSizePolicy.a(loggerContext);
        fileSizePolicy.f("1MB");

        final d.a.a.b.j.i<Object> appenderPolicy = new d.a.a.b.j.i<>();
        appenderPolicy.a(loggerContext);
        appenderPolicy.e(root + "/my-log.%d{yyyy-MM-dd}.%i.log");
        appenderPolicy.a(5);
        appenderPolicy.a(fileSizePolicy);
        appenderPolicy.a(appender);
        appenderPolicy.start();

        d.a.a.a.b.a_2 encoder = new d.a.a.a.b.a_2();
        encoder.a(loggerContext);
        encoder.a(Charset.forName("UTF-8"));
        encoder.e("%date %level [%thread] %msg%n");
        encoder.start();

        appender.a(appenderPolicy);
        appender.a(encoder);
        appender.start();

        final d.a.a.a.c_2 root2 = (d.a.a.a.c_2) g.a.d_2.a("ROOT");
        root2.a(d.a.a.a.b_2.l);
        root2.a(appender);
    }

    @Override
    protected void a(int priority, String tag, String message, final Throwable t) {
        if (priority == Log.VERBOSE) {
            return;
        }

        final String fullMessage = tag + ": " + message;

        switch (priority) {
            case Log.ERROR:
                logger.a(fullMessage);
                break;
            case Log.WARN:
                logger.d(fullMessage);
                break;
            case Log.INFO:
                logger.c(fullMessage);
                break;
            case Log.DEBUG:
                logger.b(fullMessage);
                break;
        }
    }
}
