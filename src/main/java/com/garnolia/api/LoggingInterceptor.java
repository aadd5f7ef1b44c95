package com.garnolia.api;

import com.garnolia.utils.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Keeps the body of the last response in lastJson at every level, read without using it up, so a
 * callback that fails to parse an answer can log what it got. BODY also logs each url and body.
 */
public class LoggingInterceptor implements Interceptor {
    private static final String TAG = "LoggingInterceptor";
    private static final long MAX_BODY = 1024 * 1024;

    public enum Level { NONE, BODY }

    public static volatile String lastJson;

    private Level level = Level.NONE;

    public void setLevel(Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        lastJson = response.peekBody(MAX_BODY).string();
        if (level == Level.BODY) {
            Log.d(TAG, response.request().url() + " " + response.code() + " " + lastJson);
        }
        return response;
    }
}
