/*
 * Routes Timber log calls into a rolling log file through SLF4J and logback. The constructor
 * resets the logback context and attaches a file appender, under the app's files directory, to the
 * root logger, so every SLF4J logger writes there, including the static one here. log() then
 * forwards each Timber call to that logger at the matching level.
 */
package com.dorrevex.secureaplus.util;

import android.content.Context;
import android.util.Log;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class FileLogAppender extends Timber.DebugTree {

    private static Logger logger = LoggerFactory.getLogger(FileLogAppender.class);

    public FileLogAppender(Context applicationContext) {
        configureLogging(applicationContext.getFilesDir() + "/logs");
    }

    private void configureLogging(String root) {
        final LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // reset drops any appenders configured earlier, so creating a second instance replaces the
        // file output rather than duplicating it.
        loggerContext.reset();

        final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(loggerContext);
        appender.setAppend(true);
        appender.setFile(root + "/my-log-latest.log");

        final SizeAndTimeBasedFNATP<ILoggingEvent> fileSizePolicy = new SizeAndTimeBasedFNATP<>();
        fileSizePolicy.setContext(loggerContext);
        fileSizePolicy.setMaxFileSize("1MB");

        final TimeBasedRollingPolicy<ILoggingEvent> appenderPolicy = new TimeBasedRollingPolicy<>();
        appenderPolicy.setContext(loggerContext);
        // A new file starts each day and whenever the current one passes 1MB. %i numbers the
        // pieces within a day, and maxHistory keeps 5 periods of rolled files.
        appenderPolicy.setFileNamePattern(root + "/my-log.%d{yyyy-MM-dd}.%i.log");
        appenderPolicy.setMaxHistory(5);
        appenderPolicy.setTimeBasedFileNamingAndTriggeringPolicy(fileSizePolicy);
        appenderPolicy.setParent(appender);
        appenderPolicy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setCharset(Charset.forName("UTF-8"));
        encoder.setPattern("%date %level [%thread] %msg%n");
        encoder.start();

        appender.setRollingPolicy(appenderPolicy);
        appender.setEncoder(encoder);
        appender.start();

        final ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger("ROOT");
        rootLogger.setLevel(Level.DEBUG);
        rootLogger.addAppender(appender);
    }

    @Override
    protected void log(int priority, String tag, String message, final Throwable t) {
        if (priority == Log.VERBOSE) {
            return;
        }

        // Only the tag and message are written; the Throwable t is not passed to the logger.
        // VERBOSE returns early and ASSERT has no case in the switch, so both are dropped. Because
        // log is overridden without calling super, this tree writes nothing to Logcat.
        final String fullMessage = tag + ": " + message;

        switch (priority) {
            case Log.ERROR:
                logger.error(fullMessage);
                break;
            case Log.WARN:
                logger.warn(fullMessage);
                break;
            case Log.INFO:
                logger.info(fullMessage);
                break;
            case Log.DEBUG:
                logger.debug(fullMessage);
                break;
        }
    }
}
