// Stand-in for the Instabug SDK's WebServiceRequest: one call of the report server, its URL and JSON body.
package com.instabug.library.network;

import org.json.JSONObject;

public abstract class WebServiceRequest {

    static final String API = "https://reports.bugs.example/api/";

    private JSONObject jsonRequestBody;

    /** The path of this call under the server's api/. */
    protected abstract String getPath();

    /** Every call of the server is a POST, so the method does not change the URL. */
    public String getRequestUrl(int method) {
        return API + getPath();
    }

    public void setJsonRequestBody(JSONObject body) {
        jsonRequestBody = body;
    }

    public JSONObject getJsonRequestBody() {
        return jsonRequestBody;
    }
}
