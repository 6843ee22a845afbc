// Stand-in for the Instabug SDK's UploadBugImageRequest: uploads a report's screenshot.
package com.instabug.library.network;

public class UploadBugImageRequest extends WebServiceRequest {

    @Override
    protected String getPath() {
        return "bugs/image";
    }
}
