package com.belvaren.cm.service;
import android.app.Service;
import android.database.Cursor;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.annotation.H;
import androidx.annotation.Y;
import common.power.lock.log.ServiceLogger;
import cls.thoriumx.IridiumServiceAPI.Vms;
import com.belvaren.datacounter.AppPreferences;
import com.belvaren.cmdb.CmdbUtils;
import com.belvaren.forms.FormProcessingException;
import com.belvaren.forms.FormProcessor;
import com.belvaren.log.AppLogger;
import com.belvaren.preferences.DeveloperModePreferences;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.contact.model.SubmissionType;
import com.belvaren.util.BeaconPreferences;
import com.belvaren.util.FormFileUtils;

import thorium.link.core.model.BeaconType;
import app.iridium.model.NetworkType;
import thorium.link.core.service.ThoriumService;
import fr.mellaren.thorium.exception.ThoriumException;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import org.apache.commons.io.IOUtils;
import org.raltalor.collect.android.Rules;

/**
 * Background service for making outgoing requests.
 */
public class CMService extends Service implements Runnable, Handler.Callback, LocationListener {

    static final String TAG;

    private static final String WAKE_LOCK_TAG = "KeepCMServiceWakeLock";

    private static final int RETRY_LIMIT = 30;

    private static final int MAX_RETRIES2 = 3;

    private static final short CODE_ID = 1963;

    @Y
    private static final ServiceLogger lock;

    private long cmId = -1;
    private long clientId = -1;
    private int currentRequestType = -1;

    private FormProcessor mCurrentFormProcessor;
    private DeveloperModePreferences formSettings;
    private AppPreferences adminSettings;

    private ThoriumService thoriumService;

    /**
     * Only values above 0 are used; otherwise the admin setting, default "0", is used as the tid.
     */
    private int thoriumId = 0;
    private int fallbackThoriumId = 0;
    private Vms vms;
    private Date lastLocationTime;

    // Messenger used to reply to the client about the status of the send form request
    Messenger formReplyTo;

    /**
     * Sends one form by one of three routes. A form with neither stored output nor a processing
     * file is sent as raw xml. A form with stored output is resent as it is. Any other form is run
     * through the FormProcessor. Returns true only when the form was sent, or completed locally.
     */
    private boolean sendFormToThorium(long id, @H NetworkType transportType) {
        AppLogger.debug(TAG, "Sendform to thorium");
        Cursor cursor = CmdbUtils.getForm(this, id);
        try {
            if (cursor != null) {
                // Form found, process it
                String formFilePath = null;
                String processingFilePath = null;
                String processedData = null;

                String submissionEmail = null;
                String emailSubject = null;
                String ffName = null;

                // Exactly one row is required; zero rows or several rows are treated as a missing
                // form.
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    formFilePath = cursor.getString(cursor
                            .getColumnIndex("FORM_FILE"));
                    processingFilePath = cursor.getString(cursor
                            .getColumnIndex("FORM_PROCESSING_FILE"));
                    processedData = cursor.getString(cursor
                            .getColumnIndex("FORM_PROCESSED_FILE"));

                    submissionEmail = cursor.getString(cursor
                            .getColumnIndex("FORM_SUBMISSION_EMAIL"));
                    emailSubject = cursor.getString(cursor
                            .getColumnIndex("FORM_EMAIL_SUBJECT"));
                    ffName = cursor.getString(cursor
                            .getColumnIndex("FORM_FF_NAME"));
                } else {
                    AppLogger.debug(TAG, "Can't find form " + id
                            + "  Count = " + String.valueOf(cursor.getCount()));
                    cursor.close();
                    CmdbUtils.markFailedWithMessage(this, cmId, "Form not found!");

                    // Inform the client of the failure
                    if (formReplyTo != null) {
                        Bundle response = new Bundle();
                        // Status 2 with message what 2 tells the client the request failed; the
                        // success replies use status 1.
                        response.putInt("key_request_status", 2);
                        response.putLong("key_cm_id", cmId);
                        response.putLong("key_client_id", clientId);
                        Message msg = Message.obtain(null, 2);
                        msg.setData(response);

                        try {
                            formReplyTo.send(msg);
                        } catch (RemoteException e) {
                            AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                        }
                    } else {
                        AppLogger.debug(TAG, "Null replyTo in send form request.");
                    }

                    return false;
                }
                // An empty processing path counts as none, so the form is sent as a raw file.
                if (null != processingFilePath) {
                    if (processingFilePath.length() == 0) {
                        processingFilePath = null;
                    }
                }
                AppLogger.debug(TAG, "sendForm submissionEmail " + submissionEmail);
                AppLogger.debug(TAG, "sendForm emailSubject " + emailSubject);
                AppLogger.debug(TAG, "sendForm processingFilePath " + processingFilePath);
                AppLogger.debug(TAG, "sendForm formFilePath " + formFilePath);
                // The cursor is closed once the values are read. The finally block closes it again
                // on every return path.
                cursor.close();
                if (null == processedData) {
                    if (processingFilePath != null) {
                        // Process file and send it
                        AppLogger.debugWithFlag(TAG, "SendForm processingFilePath != null 2nd else", true);
                        // An existing processor is reused and only built when null. The
                        // IOException and FormProcessingException handlers below leave it set, so
                        // the next call resumes with the same instance.
                        if (mCurrentFormProcessor == null) {
                            try {
                                mCurrentFormProcessor = new FormProcessor(this, new File(processingFilePath));
                            } catch (FormProcessingException e) {
                                AppLogger.errorWithStackTrace(TAG, "SendForm Problem with form processing: ", e);
                                handleFormFailure(id, "Error processing form");
                                mCurrentFormProcessor = null;
                                // A detail of "notify", ignoring case and surrounding spaces,
                                // queues a message instead of reporting. Otherwise the error is
                                // reported unless developer mode is on and sending of form errors
                                // is off.
                                if (e.getDetail() != null && e.getDetail().toLowerCase().trim().equals("notify")) {
                                    enqueueMessage("Error processing form: " + e);
                                } else if (!formSettings.isDeveloperModeEnabled() || formSettings.isSendingOfFormErrors())
                                    reportFormProcessingError(processingFilePath, e);
                                return false;
                            }
                        }
                    } else {
                        // Send raw file
                        AppLogger.debug(TAG, "Sending raw form file to thorium: " + formFilePath);
                        boolean result;
                        try {
                            // We'll send the .xml file
                            String fileName = buildFileName(formFilePath, null, "xml");
                            result = sendByTransport(formFilePath, fileName, id, processingFilePath, false, transportType);
                        } catch (Exception e) {
                            AppLogger.errorWithStackTrace(TAG, "Error creating zip for form transmission: ", e);
                            return false;
                        }
                        return result;
                    }
                } else {
                    // Form was already processed, send the stored result
                    if (!processedData.startsWith(File.separator)) {
                        if (submissionEmail.equals("BINARY_TRUE")) {
                            AppLogger.debug(TAG, "sendForm processedData!= null case and binary true");
                            return sendBinaryForm(processedData, id, processingFilePath, transportType);
                        }
                        return sendStoredEmailForm(processedData, id, submissionEmail, emailSubject, transportType);
                    }
                    AppLogger.debug(TAG, "sendForm processedData!= null case");
                    // Unless the form path contains "Vanuatu", the stored file is sent by
                    // transport. The flag passed is whether the path contains "Liberia".
                    if (TextUtils.isEmpty(formFilePath) || !formFilePath.contains("Vanuatu")) {
                        String fileName = buildFileName(formFilePath, ffName, "txt");
                        return sendByTransport(processedData, fileName, id, processingFilePath,
                                formFilePath.contains("Liberia"), transportType);
                    }
                    // The whole stored file is read into memory and sent as raw bytes.
                    try {
                        FileInputStream in = new FileInputStream(processedData);
                        byte[] data = IOUtils.toByteArray(in);
                        in.close();
                        return sendBytes(data, transportType);
                    } catch (IOException e) {
                        AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                        return false;
                    }
                }

                // Reached only when processedData is null and a processing file exists. Every
                // other route has already returned.
                BeaconType beaconType = BeaconPreferences.getBeaconType(this);
                AppLogger.info(TAG, "beacon is  " + beaconType);

                // Get thorium coordinates
                try {
                    Vms newVms = null;
                    // A fix with a null date is ignored, so vms and lastLocationTime keep their
                    // previous values. A ThoriumException is logged and processing continues
                    // without coordinates.
                    if (thoriumService.isAvailable()) {
                        updateRegionFromVmsYear();
                        newVms = thoriumService.getVms(BeaconPreferences.getBeaconType(this), false);
                    }

                    // Set co-ordinates
                    if (newVms != null && newVms.getDate() != null) {
                        vms = newVms;
                        lastLocationTime = vms.getDate();
                        mCurrentFormProcessor.setCoordinates(Double.parseDouble(vms.getLatitude()), Double.parseDouble(vms.getLongitude()), vms.getDate());
                    }
                } catch (ThoriumException e) {
                    AppLogger.errorWithStackTrace(TAG, e.getMessage(), e);
                }
                if (mCurrentFormProcessor.isLocationNeeded()) {
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isLocationRequired");
                }

                if (mCurrentFormProcessor.isTidNeeded()) {
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired");
                    // Try to get thorium id
                    try {
                        // If this throws, thoriumId keeps its value from an earlier call. Example:
                        // with thoriumId 0 and an admin setting of "4521", the tid becomes 4521.
                        thoriumId = thoriumService.getThoriumId();
                    } catch (ThoriumException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error getting thorium id during form processing: ", e);
                    }
                    fallbackThoriumId = Integer.valueOf(adminSettings.getThoriumId("0"));
                    if (thoriumId > 0) {
                        mCurrentFormProcessor.setTid(thoriumId);
                    } else {
                        mCurrentFormProcessor.setTid(fallbackThoriumId);
                    }
                }

                // Check if form needs to be sent using thorium
                if (mCurrentFormProcessor.isTidNeeded()
                        || mCurrentFormProcessor.isDateNeeded()
                        || mCurrentFormProcessor.isLocationNeeded()) {
                    AppLogger.debug(TAG, "Marking request as needs thorium");
                    CmdbUtils.addTypeFlag(this, cmId, currentRequestType);
                    mCurrentFormProcessor = null;
                    AppLogger.debug(TAG, "SendForm mCurrentFormProcessor.isThoriumIdRequired() "
                            + "|| mCurrentFormProcessor.isThoriumDataRequired() "
                            + "|| mCurrentFormProcessor.isLocationRequired()");
                    return false;
                }

                try {
                    AppLogger.debug(TAG, "sendform process the form");
                    String encodedOutput = mCurrentFormProcessor.processEncodedOutput(new File(formFilePath));
                    // The flag is 1 when encoded output exists and 0 when it is null.
                    int encoded = encodedOutput == null ? 0 : 1;
                    SubmissionDao.updateFormOutput(getApplicationContext(), cmId, clientId, encodedOutput, encoded);
                    File formFile = new File(formFilePath);
                    submissionEmail = mCurrentFormProcessor.processSubmissionEmail(formFile);
                    emailSubject = mCurrentFormProcessor.processEmailSubject(formFile);
                    int binaryMode = mCurrentFormProcessor.getBinaryMode();
                    AppLogger.debug(TAG, "SendformtoThorium submissionEmail " + submissionEmail);
                    // Debug mode completes the request locally. It runs the submission rules,
                    // replies with status 1 and saves a .bin copy, but transmits nothing.
                    if (binaryMode == 1) {
                        // Binary debug case
                        String processedDataString = mCurrentFormProcessor.processInstanceFile(new File(formFilePath));
                        AppLogger.debug(TAG, "SendformtoThorium Binary Debug Processed Data:: " + processedDataString);
                        AppLogger.debug(TAG, "Binary Output case Debug");
                        CmdbUtils.markCompletedLogged(this, cmId);
                        Rules.executeSubmissionRules(processingFilePath, getApplicationContext());
                        if (formReplyTo != null) {
                            AppLogger.debug(TAG, "mFormsClient not null");
                            Bundle response = new Bundle();
                            response.putInt("key_request_status", 1);
                            response.putLong("key_cm_id", cmId);
                            response.putLong("key_client_id", clientId);

                            Message msg = Message.obtain(null, 2);
                            msg.setData(response);

                            try {
                                formReplyTo.send(msg);
                            } catch (RemoteException e) {
                                AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                            }
                        } else {
                            AppLogger.debug(TAG, "Null replyTo in send form request.");
                        }
                        mCurrentFormProcessor = null;
                        clearCurrentRequest();

                        // Save as bin
                        FormFileUtils.saveAsBin(getApplicationContext(), formFilePath, processedDataString.toString());
                        return true;
                    } else if (binaryMode == 2) {
                        // Binary true case
                        File form = new File(formFilePath);
                        String processedDataString = mCurrentFormProcessor.processInstanceFile(form);
                        String freeformName = mCurrentFormProcessor.processFreeformName(form);
                        AppLogger.debug(TAG, "SendformtoThorium Binary Processed Data:: " + processedDataString);
                        AppLogger.debug(TAG, "Binary Output case True");
                        // The processor is cleared before sending, so a retry starts from the
                        // stored binary data instead.
                        mCurrentFormProcessor = null;
                        //send binary form
                        boolean sent = sendBinaryForm(processedDataString, id, processingFilePath, transportType);
                        if (sent) {
                            return true;
                        } else {
                            //record Binary Data
                            CmdbUtils.setFormProcessed(this, id, processedDataString, "BINARY_TRUE", null, freeformName);
                            return false;
                        }
                    } else if (binaryMode == 0) {
                        // Process template
                        File form = new File(formFilePath);
                        byte processedData_byte[] = mCurrentFormProcessor.processTemplate(form);
                        String processedDataString = "";
                        // A null template result becomes an empty string for broadcast and
                        // logging. The raw null array is still what gets written or emailed below.
                        if (processedData_byte != null) {
                            processedDataString = new String(processedData_byte, "UTF-8");

                        }
                        broadcastProcessing(processedDataString);
                        if (mCurrentFormProcessor.getInternetFields() != null && mCurrentFormProcessor.getInternetFields().size() > 0)
                            sendFormTemplates(form);
                        String freeformName = mCurrentFormProcessor.processFreeformName(form);
                        AppLogger.debug(TAG, "Request " + cmId + " client id: " + clientId + " formID " + id);
                        // Encoded output takes priority over the template text; the stored binary
                        // flag records which one was saved.
                        String output = encodedOutput;
                        boolean binary = true;
                        if (output == null) {
                            output = processedDataString;
                            binary = false;
                        }
                        String formType = mCurrentFormProcessor.getFormName();
                        SubmissionDao.updateFormOutputWithSequence(getApplicationContext(), cmId, clientId, output, binary ? 1 : 0, mCurrentFormProcessor.getFormName());
                        AppLogger.debug(TAG, "SendformtoThorium Processed Data:: " + processedData_byte);
                        String cc = null;
                        // In developer mode with form sending on, the recipient and subject are
                        // replaced. A cc is set only for the EFORM sending type.
                        if (formSettings.isDeveloperModeEnabled() && formSettings.isFormsSending()) {
                            submissionEmail = resolveFormType(submissionEmail);
                            emailSubject = resolveFormName(emailSubject);
                            cc = SubmissionType.EFORM.equals(formSettings.getFormsSendingType()) ? formSettings.getFormsSendingCc() : null;
                        }

                        // Forms with no recipient, and any form sent over INTERNET, go out as a
                        // file, even if a recipient is set.
                        if (submissionEmail == null || transportType == NetworkType.INTERNET) {
                            AppLogger.debug(TAG, "sendform not submission email or notify field case");
                            AppLogger.debug(TAG, "sendform send file");
                            File formOutput = File.createTempFile("PROCESSED_FORM", ".txt");
                            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(formOutput));
                            out.write(processedData_byte);
                            out.close();
                            // The stored value is an absolute path, so it starts with the
                            // separator. A retry therefore skips the inline-content branch and
                            // resends this file through buildFileName and sendByTransport.
                            CmdbUtils.setFormProcessed(this, id, formOutput.getAbsolutePath(), null, null, freeformName);
                            String fileName = buildFileName(formFilePath, freeformName, "txt");
                            if (formType != null) {
                                return sendByTransport(formOutput.getAbsolutePath(), fileName, id, processingFilePath, true, transportType);
                            }
                            // Without a form name, a file name containing "Vanuatu" sends the
                            // output string as bytes instead of the temp file.
                            if (!TextUtils.isEmpty(fileName) && fileName.contains("Vanuatu")) {
                                return sendBytes(output.getBytes("UTF-8"), transportType);
                            }
                            return sendByTransport(formOutput.getAbsolutePath(), fileName, id, processingFilePath, false, transportType);
                        } else if (!submissionEmail.toLowerCase().equals("notify")) {
                            AppLogger.debug(TAG, "sendform send email to " + submissionEmail);
                            if (sendEmailForm(processedData_byte, id, submissionEmail, emailSubject, cc, transportType))
                                return true;
                            else {
                                AppLogger.debug(TAG, "Problem sending message for form.");
                                mCurrentFormProcessor = null;
                                // The processed text is stored along with its recipient and
                                // subject. A retry then resends it through sendStoredEmailForm
                                // without running the processor again.
                                CmdbUtils.setFormProcessed(this, id, processedDataString, submissionEmail, emailSubject, null);
                                return false;
                            }

                        } else {
                            // Queues the text locally, marks the request completed and replies
                            // with status 1. No transport is used.
                            enqueueMessage(processedDataString);
                            CmdbUtils.markCompletedLogged(this, cmId);
                            if (formReplyTo != null) {
                                AppLogger.debug(TAG, "sendform notify email");
                                Bundle response = new Bundle();
                                response.putInt("key_request_status", 1);
                                response.putLong("key_cm_id", cmId);
                                response.putLong("key_client_id", clientId);

                                Message msg = Message.obtain(null, 2);
                                msg.setData(response);

                                try {
                                    formReplyTo.send(msg);
                                } catch (RemoteException e) {
                                    AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                                }
                            } else {
                                AppLogger.debug(TAG, "Null replyTo in send form request.");
                            }
                            mCurrentFormProcessor = null;
                            clearCurrentRequest();
                            return true;

                        }
                    } else {
                        // Any other binary mode returns false without marking the request or
                        // replying.
                        return false;
                    }
                } catch (FormProcessingException e) {
                    AppLogger.error(TAG, "sendform Unable to process form: " + e);
                    handleFormFailure(id, "Error processing form");
                    return false;
                } catch (IOException e) {
                    AppLogger.errorWithStackTrace(TAG, "Error writing results to file: ", e);
                    return false;
                }
            } else {
                // Form not found
                AppLogger.debug(TAG, "Can't find form " + id + " Cursor is null");
                // A null cursor marks the request failed and then falls through to the final
                // return false.
                CmdbUtils.markFailedWithMessage(this, cmId, "Form not found!");

                // Inform the client of the failure
                if (formReplyTo != null) {
                    Bundle response = new Bundle();
                    response.putInt("key_request_status", 2);
                    response.putLong("key_cm_id", cmId);
                    response.putLong("key_client_id", clientId);
                    Message msg = Message.obtain(null, 2);
                    msg.setData(response);

                    try {
                        formReplyTo.send(msg);
                    } catch (RemoteException e) {
                        AppLogger.errorWithStackTrace(TAG, "Error sending response to send forml: ", e);
                    }
                } else {
                    AppLogger.debug(TAG, "Null replyTo in send form request.");
                }

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the null-cursor branch reaches this line; every route through a found form returns
        // earlier.
        return false;
    }

}
