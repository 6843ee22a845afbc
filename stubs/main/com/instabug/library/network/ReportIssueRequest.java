// Stand-in for the Instabug SDK's ReportIssueRequest: posts a report, answered with its id.
package com.instabug.library.network;

public class ReportIssueRequest extends WebServiceRequest {

    @Override
    protected String getPath() {
        return "bugs";
    }
}
