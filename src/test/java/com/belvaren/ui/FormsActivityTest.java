package com.belvaren.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvaren.TestHost;
import com.belvaren.alert.db.SubmissionDao;
import com.belvaren.cm.service.CMService;
import com.belvaren.contact.model.Submission;
import com.belvaren.data.provider.FormsContentProvider;
import com.belvaren.db.contract.FormContract;
import com.belvaren.ui.fragment.DraftFormsFragment;
import com.belvaren.ui.widget.StyleableButton;
import com.belvaren.util.AssetCopyTask;
import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.Collect;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.activities.FormHierarchyActivity;
import org.raltalor.collect.android.provider.FormsProvider;
import org.raltalor.collect.android.provider.FormsProviderAPI;
import org.raltalor.collect.android.provider.InstanceProvider;
import org.raltalor.collect.android.provider.InstanceProviderAPI;
import org.raltalor.collect.android.tasks.DiskSyncTask;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;

import app.iridium.model.ConnectionMode;
import cls.thoriumx.IridiumServiceAPI.MessageSendingState;
import fr.mellaren.thorium.services.impl.MockThoriumService;
import shore.ShoreServer;

/**
 * J27/J28/J29: the forms screen lists the blank forms of the forms folder that the form config
 * names (the shipped form on a first start), the saved drafts and the submitted forms, each on its
 * navigation item.
 */
@RunWith(RobolectricTestRunner.class)
public class FormsActivityTest {

    private static final String FORM = "<?xml version=\"1.0\"?>\n"
            + "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">\n"
            + " <h:head>\n"
            + "  <h:title>Catch report</h:title>\n"
            + "  <model>\n"
            + "   <instance>\n"
            + "    <catch id=\"catch_report\" clsaCategory=\"Catch\" communication_strategy=\"1\">\n"
            + "     <vessel/>\n"
            + "    </catch>\n"
            + "   </instance>\n"
            + "   <bind nodeset=\"/catch/vessel\" type=\"string\"/>\n"
            + "  </model>\n"
            + " </h:head>\n"
            + " <h:body>\n"
            + "  <input ref=\"/catch/vessel\"><label>Vessel</label></input>\n"
            + " </h:body>\n"
            + "</h:html>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private ServiceController<CMService> engine;
    private ShoreServer shore;
    private File store;
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FormsProvider.class, FormsProviderAPI.AUTHORITY);
        Robolectric.setupContentProvider(InstanceProvider.class, InstanceProviderAPI.AUTHORITY);
        Robolectric.setupContentProvider(FormsContentProvider.class, FormContract.AUTHORITY);
        Collect.init(app);
        Collect.createODKDirs(app);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "catch_report.xml"), FORM, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "formconfig.properties"),
                "Draft=visible\nMPROActivities=visible\ntitle1=Catch report\n", StandardCharsets.UTF_8);
        new DiskSyncTask(app).execute().get();
        // The odk folder, with its instances, is shared by the tests of a run.
        app.getContentResolver().delete(InstanceProviderAPI.InstanceColumns.CONTENT_URI, null, null);
        idle();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private FormsActivity open(int navigationItem) throws InterruptedException {
        FormsActivity activity = Robolectric.buildActivity(FormsActivity.class).setup().get();
        idle();
        activity.getSupportActionBar().setSelectedNavigationItem(navigationItem);
        idle();
        return activity;
    }

    @Test
    public void formsItemListsTheConfiguredBlankFormsByCategory() throws Exception {
        FormsActivity activity = open(0);

        ExpandableListView list = activity.findViewById(R.id.explistview_formsForms_blankForms);
        assertNotNull(list.getExpandableListAdapter());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Catch report",
                ((Submission) list.getExpandableListAdapter().getChild(0, 0)).getSubmissionName());
    }
    @Test
    public void submittedItemListsTheSubmissionsWithTheirChannel() throws Exception {
        Submission submission = new Submission(7L, "Catch report", 42L);
        submission.setSession(ConnectionMode.SATELLITE);
        SubmissionDao.insertSubmission(app, submission);
        try (Cursor c = app.getContentResolver().query(FormContract.FormEntry.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(c.getColumnIndex("CHANNEL_STRATEGY_TYPE")));
        }

        FormsActivity activity = open(2);

        ListView list = activity.findViewById(R.id.list_submittedForms);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        assertEquals("Catch report",
                ((TextView) row.findViewById(R.id.txt_item_list_formssubmissions_formName)).getText().toString());
    }

    @Test
    public void aRecycledSubmissionRowDropsTheErrorOfTheRowBefore() throws Exception {
        SubmissionDao.insertSubmission(app, new Submission(7L, "Catch report", null, 42L, null, 7, null, null, 2000L));
        SubmissionDao.updateSubmissionStatus(app, 42L, null, 7, "Refused by the VMS");
        SubmissionDao.insertSubmission(app, new Submission(8L, "Catch report", null, 43L, null, 1, null, null, 1000L));
        SubmissionDao.insertSubmission(app, new Submission(9L, "Catch report", null, 44L, null, 4, null, null, 500L));
        SubmissionDao.insertSubmission(app, new Submission(10L, "Catch report", null, 45L, null, 2, null, null, 100L));

        ListView list = open(2).findViewById(R.id.list_submittedForms);
        android.view.View row = list.getAdapter().getView(0, null, list);
        TextView label = row.findViewById(R.id.text_form_submissions_ack_label);
        assertEquals("Refused by the VMS", label.getText().toString());
        list.getAdapter().getView(1, row, list);
        assertEquals(app.getString(R.string.submittedForms_ack_label), label.getText().toString());
        // A cleared row (4) reused for a failed one (2): the failed icon again, not the cleared one.
        list.getAdapter().getView(2, row, list);
        list.getAdapter().getView(3, row, list);
        android.widget.ImageView failed = row.findViewById(R.id.img_item_list_formssubmissions_formSubmissionFailed);
        assertEquals(android.R.drawable.ic_delete, shadowOf(failed.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void theShippedFormIsCopiedAndListedOnFirstStart() throws Exception {
        // As Home's first start does.
        new AssetCopyTask(new StyleableButton(app), false).execute().get();

        ExpandableListView list = open(0).findViewById(R.id.explistview_formsForms_blankForms);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Daily catch",
                ((Submission) list.getExpandableListAdapter().getChild(0, 0)).getSubmissionName());
    }

    @Test
    public void aSavedDraftShowsInDraftsResumesAndIsDeleted() throws Exception {
        Uri form;
        try (Cursor c = app.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, null, null, null, null)) {
            c.moveToFirst();
            form = ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
        }
        Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT, form)).setup().get().onBackPressed();

        // The Forms item loads its list first, then Drafts is chosen.
        FormsActivity activity = open(0);
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        ListView list = activity.findViewById(R.id.list_draftForms);
        assertEquals(1, list.getAdapter().getCount());
        android.view.View row = list.getAdapter().getView(0, null, list);
        long id = list.getAdapter().getItemId(0);

        Uri draft = ContentUris.withAppendedId(InstanceProviderAPI.InstanceColumns.CONTENT_URI, id);

        list.performItemClick(row, 0, id);
        assertEquals(draft, shadowOf(activity).getNextStartedActivityForResult().intent.getData());

        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, id);
        idle();
        DraftFormsFragment.DeleteDraftDialogFragment dialog = (DraftFormsFragment.DeleteDraftDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag(DraftFormsFragment.DeleteDraftDialogFragment.DELETE_DRAFT_DIALOG_TAG);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        try (Cursor c = app.getContentResolver().query(draft, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void theShippedFormIsSubmittedOverTheBeaconAndOverHttpAndShowsInSubmitted() throws Exception {
        MockThoriumService beacon = startEngine();
        FormsActivity activity = open(0);
        submit(activity, "daily_catch", null);   // as shipped: a file over the beacon
        pollUntil(() -> beacon.getSentMessages().size() == 1);
        beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
        submit(activity, "daily_catch", "2");    // internet: over HTTP to the shore
        File forms = new File(store, "forms");
        pollUntil(() -> forms.list() != null && forms.list().length == 1);
        assertTrue(FileUtils.readFileToString(forms.listFiles()[0], StandardCharsets.UTF_8).contains("Vessel: Aurora"));

        activity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_submittedForms)).getAdapter().getCount());
    }

    @Test
    public void aFormWithARecipientGoesOutAsEmailOverTheBeacon() throws Exception {
        MockThoriumService beacon = startEngine();
        // The engine stamps an e-mail with the beacon's position time.
        TestHost.positionFix(beacon);
        FileUtils.writeStringToFile(new File(Collect.FORMS_PATH, "daily_catch.txt"),
                "<submission_email>office@example.org</submission_email>\n", StandardCharsets.UTF_8, true);
        submit(open(0), "daily_catch", null);
        pollUntil(() -> beacon.getSentMessages().size() == 1);
        assertEquals(2, beacon.getSentMessages().get(0).getType());
        // The frame carries the answers and the recipient's address.
        String mail = new String(beacon.getSentMessages().get(0).getPayload(), StandardCharsets.UTF_8);
        assertTrue(mail, mail.contains("Vessel: Aurora") && mail.contains("office@example.org"));
    }

    @Test
    public void aSecondFormGoesOutWithItsOwnTemplateNotTheFirstOnes() throws Exception {
        MockThoriumService beacon = startEngine();
        TestHost.positionFix(beacon);
        // A second form and its template, as the shore's update puts them in the forms folder.
        File xml = new File(Collect.FORMS_PATH, "landing_report.xml");
        File txt = new File(Collect.FORMS_PATH, "landing_report.txt");
        FileUtils.writeStringToFile(xml, FORM.replace("catch id=\"catch_report\"",
                "catch id=\"landing_report\" clsaProcessingFile=\"landing_report.txt\""), StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(txt, "<version>1</version>\n<binary>false</binary>\n"
                + "<submission_email>office@example.org</submission_email>\n<Vessel type=raw>vessel</Vessel>\n"
                + "<template>Landing report\nBoat: <Vessel>\n</template>\n", StandardCharsets.UTF_8);
        new DiskSyncTask(app).execute().get();
        try {
            FormsActivity activity = open(0);
            submit(activity, "daily_catch", null);   // a file over the beacon
            pollUntil(() -> beacon.getSentMessages().size() == 1);
            beacon.setSendingState(MessageSendingState.MSG_SENDING_STATUS_SENT_OK);
            submit(activity, "landing_report", null);
            pollUntil(() -> beacon.getSentMessages().size() == 2);
            // Its own template: an e-mail with its own text, not daily_catch's file.
            String mail = new String(beacon.getSentMessages().get(1).getPayload(), StandardCharsets.UTF_8);
            assertTrue(mail, beacon.getSentMessages().get(1).getType() == 2 && mail.contains("Boat: Aurora"));
        } finally {
            xml.delete();
            txt.delete();
        }
    }

    /** Ships the assets as Home's first start does and starts CMService on the mock beacon, with the shore stand-in. */
    private MockThoriumService startEngine() throws Exception {
        new AssetCopyTask(new StyleableButton(app), false).execute().get();
        store = tmp.newFolder();
        shore = ShoreServer.start(0, store, tmp.newFolder(), 1, "0.1");
        FormConfig.setPropertyAndStore(FormConfig.loadTcpipConfig(), "tcpipconfig.properties", "url",
                "http://127.0.0.1:" + shore.getPort() + "/");
        handler = Thread.getDefaultUncaughtExceptionHandler();
        MockThoriumService beacon = new MockThoriumService(app, 599999);
        engine = TestHost.startCmService(beacon);
        return beacon;
    }

    @After
    public void stopEngine() {
        if (engine != null) {
            TestHost.stopCmService(engine);
            shore.stop();
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Fills the form's first field (the vessel), leaves it, and hands the saved instance to the Forms screen as submitted. */
    private void submit(FormsActivity activity, String formId, String strategy) throws Exception {
        long form;
        try (Cursor c = app.getContentResolver().query(FormsProviderAPI.FormsColumns.CONTENT_URI, null,
                "jrFormId = ?", new String[]{formId}, null)) {
            c.moveToFirst();
            form = c.getLong(c.getColumnIndex("_id"));
        }
        FormEntryActivity entry = Robolectric.buildActivity(FormEntryActivity.class, new Intent(Intent.ACTION_EDIT,
                ContentUris.withAppendedId(FormsProviderAPI.FormsColumns.CONTENT_URI, form))).setup().get();
        edit(entry.getWindow().getDecorView()).setText("Aurora");
        entry.onBackPressed();
        Uri instance;
        try (Cursor c = app.getContentResolver().query(InstanceProviderAPI.InstanceColumns.CONTENT_URI, null,
                null, null, "_id DESC")) {
            c.moveToFirst();
            instance = ContentUris.withAppendedId(InstanceProviderAPI.InstanceColumns.CONTENT_URI, c.getLong(c.getColumnIndex("_id")));
        }
        if (strategy != null) {
            ContentValues values = new ContentValues();
            values.put("communication_strategy", strategy);
            app.getContentResolver().update(instance, values, null, null);
        }
        activity.onActivityResult(FormsActivity.SEND_FORM_REQUEST_CODE, FormHierarchyActivity.RESULT_FORM_SUBMITTED,
                new Intent().setData(instance).putExtra(FormEntryActivity.KEY_COMMUNICATION_STRATEGY_TYPE, "1"));
    }

    private static EditText edit(android.view.View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = edit(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof EditText ? (EditText) view : null;
    }

    /** Lets CMService's 30 s poll come round until what is awaited is done. */
    private static void pollUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 40 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(250);
        }
        assertTrue(done.call());
    }
}
