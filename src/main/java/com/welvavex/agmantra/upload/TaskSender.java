/*
 * Uploads a job's task file, and for one job type its boundary-flags file, through the session.
 * The task file's path is the job's name, and readFileText loads it as one string with no line
 * breaks. The job type comes from the AgJob record in the database. Type 1 sends the task text
 * with the field's season id, then sends the flags file found beside it. Type 2 sends only the
 * task text, and any other type sends nothing but counts as success. Exceptions from reading or
 * sending propagate to the caller.
 */
package com.welvavex.agmantra.upload;

import android.content.Context;
import android.util.Log;

import com.welvavex.agmantra.api.Session;
import com.welvavex.agmantra.db.AgDatabase;
import com.welvavex.agmantra.entity.AgJob;
import com.welvavex.agmantra.entity.Field2;
import com.welvavex.agmantra.entity.Job;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;

import org.json.JSONException;

/**
 * This class is used to send the Task. Task can have Task file and boundary flags file
 *
 */

public class TaskSender {

    private transient String logTag = TaskSender.class.getSimpleName();
    private transient Context context = null;

    public TaskSender(Context context) {
        this.context = context;
    }

    public boolean sendTask(Session oAgSession, String sProductCode, Job oJob, AgDatabase oDatabase) throws UnknownHostException, IOException, JSONException {
        // Stays false when the job is null, the session has no ticket or the database has no AgJob
        // for the job id.
        boolean bFileSentPass = false;

        if (oJob == null) {
            Log.i(logTag, "sendTask Task null");
        } else if (oAgSession.getTicket() == null) {
            Log.i(logTag, "sendTask Task Return No ticket found");
        } else {
            AgJob oAgJob = oDatabase.getAgJob(oJob.getJobId().longValue());

            if (oAgJob == null) {
                Log.i(logTag, "sendTask agJob null");
            } else {
                // read the task file
                String sTaskPostion = oJob.getJobName();
                String sTaskFile = readFileText(sTaskPostion);

                // job type 1 sends the task file and the boundary flags, job type 2 only the task file
                if (oAgJob.getJobTypeId().longValue() == 1L) {
                    // get seasonId from Field ID
                    Field2 oField = oDatabase.getField(oAgJob.getFieldId().longValue());

                    // Derives the flags path from the task path, for example /x/t1.json becomes
                    // /x/t1_BoundaryFlags.json; replace changes every occurrence of ".json".
                    String sBoundaryFlagsNewFormat = sTaskPostion.replace(".json", "_BoundaryFlags.json");
                    String sBoundaryFlags = readFileText(sBoundaryFlagsNewFormat);

                    if (!isBlank(sTaskFile)) {
                        // The last argument is true when the flags file is missing or holds only
                        // whitespace.
                        boolean bNoBoundaryFlags = isBlank(sBoundaryFlags);

                        bFileSentPass = oAgSession.sendFile(sTaskFile, oField.getSeasonId().longValue(), oJob.getJobId().longValue(), bNoBoundaryFlags);
                    } else {
                        // A blank task file counts as sent, so the flags send alone can fail the
                        // result.
                        bFileSentPass = true;
                    }

                    if (!isBlank(sBoundaryFlags)) {
                        // A failed flags send turns an earlier success into false.
                        if (!oAgSession.sendFile(sBoundaryFlags, oAgJob.getFieldId(), oJob.getJobId(), sProductCode)) {
                            bFileSentPass = false;
                        }
                    }
                } else if (oAgJob.getJobTypeId().longValue() == 2L) {
                    bFileSentPass = oAgSession.sendFile(sTaskFile, oAgJob.getFieldId(), oJob.getJobId(), sProductCode);
                } else {
                    // Types other than 1 and 2 report success without uploading anything.
                    bFileSentPass = true;
                }
            }
        }

        return bFileSentPass;
    }

    private boolean isBlank(String str) {
        // Null, empty and whitespace-only strings all count as blank.
        return (str == null || str.trim().length() == 0);
    }

    /**
     * This function will read the file and generate the contents as a string
     * object. Returns an empty string if the file does not exist.
     */
    public static String readFileText(String fileName) throws IOException {
        String s;
        BufferedReader oBr = null;
        StringBuilder oText = new StringBuilder();
        FileReader oFr = null;
        try {
            File f = new File(fileName);
            // A missing file yields an empty string rather than an exception.
            if (f.exists()) {

                oFr = new FileReader(f);
                oBr = new BufferedReader(oFr);

                // readLine strips line terminators, so lines are joined with no separator: "a\nb"
                // becomes "ab".
                while ((s = oBr.readLine()) != null) {
                    oText.append(s);
                }
            }

        } finally {
            // Runs even when reading throws, so the reader is closed on every path.
            if (null != oBr) {
                oBr.close();
            }
            if (null != oFr) {
                oFr.close();
            }
        }

        return oText.toString();
    }

}
