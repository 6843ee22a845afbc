/*
 * Builds the Volley HTTP stack for uploads from an SslHttpClient on port 443, fed by the raw
 * resource named instabugserver, which is looked up by name at run time.
 */
package com.instabug.library.network.toolbox;

import android.content.Context;

import java.io.InputStream;

public class SSLUtil {

    public static ExtHttpClientStack prepareExtHttpClientStack(Context context){
        InputStream inputStream = context
                .getResources()
                .openRawResource(context.getResources().getIdentifier("instabugserver", "raw", context
                        .getPackageName()));
        SslHttpClient sslHttpClient = new SslHttpClient(inputStream, "KEYSTORE_PASSWORD", 443);
        return new ExtHttpClientStack(sslHttpClient);

    }
}
