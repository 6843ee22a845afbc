/*
 * Uploads cached bug reports with Volley while the device is online. For each report, a run sends
 * whatever is still undone: the details followed by the photo and attachment, or only the missing
 * files of a report already sent. Each successful step sets a flag, persists the report through
 * UpdateBugReportTask and then calls requestDone, which deletes the report once its processed
 * count equals its total. The static queue and set of in-flight ids outlive each run, so a report
 * still uploading is skipped, and every failure frees its id for a later run.
 */
package com.instabug.library.network;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.instabug.library.db.AsyncTasks.DeleteBugReportTask;
import com.instabug.library.db.AsyncTasks.UpdateBugReportTask;
import com.instabug.library.db.DBCommand;
import com.instabug.library.model.BugReport;
import com.instabug.library.network.toolbox.MultiPartRequest;
import com.instabug.library.network.toolbox.SSLUtil;
import com.instabug.library.util.InstabugUtils;
import com.instabug.library.util.LL;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadCacheService extends IntentService {

    /** One queue serves every run; the ids are the reports whose uploads it has not finished. */
    private static RequestQueue rq;
    /**
     * Ids are added in uploadBugs and removed on a failed request, on a details response without
     * an id, or when requestDone finds every step counted. The set is synchronized because these
     * calls come from the worker thread and from request callbacks.
     */
    private static final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());

    public UploadCacheService(){
        super("worker");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        LL.d("Instabug UploadCacheService", intent.toString());
        // When offline, the run does nothing and the reports stay cached for a later intent.
        if(InstabugUtils.isOnline(this)) {

            ArrayList<BugReport> bugReports = DBCommand.getBugReportsCache(this);
            if (bugReports != null) {
                uploadBugs(bugReports);
            }


        }

    }

    private void uploadBugs(ArrayList<BugReport> bugReports) {
        // The queue is built on the first run, using the HTTP stack from SSLUtil.
        if (rq == null)
            rq = Volley.newRequestQueue(getApplicationContext(), SSLUtil.prepareExtHttpClientStack(this));

        LL.d("Instabug UploadCacheService", "Found " + bugReports.size() + " reports in cache");

        // Steps finished in an earlier run are counted first, so the processed count can still
        // reach the total that requestDone compares against.
        for (final BugReport bug : bugReports) {
            if(bug.getSent() == 1){
                bug.incrementProcessedFlag();
            }
            if(bug.getFileUploaded() == 1){
                bug.incrementProcessedFlag();
            }
            if(bug.getPhotoUploaded() == 1){
                bug.incrementProcessedFlag();
            }
            LL.d("Instabug UploadCacheService", bug.toString());
            // A report that an earlier run is still sending is left to that run.
            if (bug.getProcessedFlag() < bug.getTotalFlags() && !sending.add(bug.getId()))
                continue;
            if(bug.getSent() == 0){
                uploadBug(bug, rq);
            }else{
                if (bug.getFileUploaded() == 0 && bug.getFilePath() != null){
                    UploadBugAttachmentRequest fr = new UploadBugAttachmentRequest();
                    uploadFile(bug,Long.toString(bug.getBugID()),new File(bug.getFilePath()),fr,rq);
                }
                if(bug.getPhotoUploaded() == 0 && bug.getPhotoPath() != null){
                    UploadBugImageRequest img = new UploadBugImageRequest();
                    uploadFile(bug,Long.toString(bug.getBugID()),new File(bug.getPhotoPath()),img,rq);
                }
            }
        }
    }

    /**
     * Posts the report details as JSON; the response's id becomes the server bug id and is also
     * sent with each file. The update task persists the sent flag before requestDone runs in its
     * onPostExecute, and both files are then queued whatever their upload flags say.
     */
    private void uploadBug(final BugReport bug, final RequestQueue rq) {

        final ReportIssueRequest rest = new ReportIssueRequest();
        rest.setJsonRequestBody(bug.getBugDetails());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, rest.getRequestUrl(Request.Method.POST), rest.getJsonRequestBody(),
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LL.d("Instabug UploadCacheService", Thread.currentThread().toString());
                            String bugId = response.getString("id");
                            bug.setSent(1);
                            // If the id is not numeric, the old bug id stays on the report, while
                            // the files below are still tagged with the raw string.
                            try {
                                bug.setBugID(Long.parseLong(bugId));
                            }catch (Exception e){

                            }
                            bug.incrementProcessedFlag();
                            UpdateBugReportTask updateBugReportTask = new UpdateBugReportTask(UploadCacheService.this){
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    requestDone(bug);
                                }
                            };
                            updateBugReportTask.execute(bug);
                            if(bug.getPhotoPath() != null){
                                UploadBugImageRequest img = new UploadBugImageRequest();
                                uploadFile(bug,bugId,new File(bug.getPhotoPath()),img,rq);
                            }
                            if(bug.getFilePath() != null){
                                UploadBugAttachmentRequest fr = new UploadBugAttachmentRequest();
                                uploadFile(bug,bugId,new File(bug.getFilePath()),fr,rq);
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                            sending.remove(bug.getId());
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                sending.remove(bug.getId());
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    LL.d("Instabug API Error", new String(error.networkResponse.data));
                }
            }
        });
        // The policy gives a 60 second timeout and one retry, and the timeout does not grow on the
        // retry.
        request.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        request.setShouldCache(false);
        rq.add(request);

    }

    /**
     * Sends one file as a multipart POST with a file part and a bugID part. The class of rest
     * decides whether the photo or the attachment flag is set on success, and the report is then
     * persisted and checked by requestDone, as after the details post.
     */
    public void uploadFile(final BugReport bug, String bugId, File file, final WebServiceRequest rest, RequestQueue rq) {
        MultiPartRequest req = new MultiPartRequest(Request.Method.POST, rest.getRequestUrl(Request.Method.POST),
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            LL.d("Instabug API Response", response.toString(2));
                            if(rest instanceof UploadBugImageRequest){
                                bug.setPhotoUploaded(1);
                            }else if (rest instanceof UploadBugAttachmentRequest){
                                bug.setFileUploaded(1);
                            }
                            bug.incrementProcessedFlag();
                            UpdateBugReportTask updateBugReportTask = new UpdateBugReportTask(UploadCacheService.this){
                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    super.onPostExecute(aBoolean);
                                    requestDone(bug);
                                }
                            };
                            updateBugReportTask.execute(bug);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Freeing the id lets a later run retry; flags from steps that succeeded were
                // already written through UpdateBugReportTask, so only the missing file is sent
                // then.
                sending.remove(bug.getId());
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    LL.d("Instabug API Error", new String(error.networkResponse.data));
                }
            }
        });
        req.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        req.addFileUpload("file", file);
        req.addStringUpload("bugID", bugId);
        req.setShouldCache(false);
        rq.add(req);
    }
    /**
     * Acts only when the counts match. With a total of three and one count after the details post,
     * the first file's callback leaves two and does nothing, and the second reaches three, frees
     * the id and deletes the report.
     */
    private synchronized void requestDone(BugReport report) {
        if(report.getTotalFlags() == report.getProcessedFlag()) {
            sending.remove(report.getId());
            removeBugFromCache(report);
        }
    }
    private void removeBugFromCache(BugReport bug) {
        DeleteBugReportTask deleteCachedBug = new DeleteBugReportTask(this);
        deleteCachedBug.execute(bug);
    }

}
