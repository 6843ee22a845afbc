// Stand-in for the Instabug SDK's UploadBugAttachmentRequest: uploads a report's attached file.
package com.instabug.library.network;

public class UploadBugAttachmentRequest extends WebServiceRequest {

    @Override
    protected String getPath() {
        return "bugs/attachment";
    }
}
