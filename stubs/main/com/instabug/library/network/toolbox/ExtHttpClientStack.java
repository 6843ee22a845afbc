// Stand-in for the Instabug SDK's ExtHttpClientStack: Volley's HurlStack over the SslHttpClient's TLS and port.
package com.instabug.library.network.toolbox;

import com.android.volley.toolbox.HurlStack;

public class ExtHttpClientStack extends HurlStack {

    public ExtHttpClientStack(final SslHttpClient client) {
        super(new UrlRewriter() {
            @Override
            public String rewriteUrl(String url) {
                return client.withPort(url);
            }
        }, client.getSocketFactory());
    }
}
