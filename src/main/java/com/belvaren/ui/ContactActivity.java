/*
 * Drives the contact screens in one container by swapping fragments: the contact list, an edit
 * form, a create form and the outgoing email whitelist. showScreen replaces the container content
 * and records the fragment under its ContactScreen in fragmentsByScreen, and currentScreen tracks
 * what is shown; back and up navigation read currentScreen to decide where to go. Ids of removed
 * or deleted contacts are collected and, when AlertActivity started this activity for a result,
 * returned as that result. The screen keys, the current screen and the deleted ids go into the
 * instance state, and the recreated fragments are found again by tag.
 */
package com.belvaren.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MenuItem;

import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.belvaren.ui.fragment.ActionCallback;
import com.belvaren.ui.fragment.ContactCreateFragment;
import com.belvaren.ui.fragment.ContactEditFragment;
import com.belvaren.ui.fragment.ContactListFragment;
import com.belvaren.ui.fragment.ContactSaveFragment;
import com.belvaren.ui.fragment.OutgoingEmailWhitelistFragment;
import com.belvaren_marlin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends BaseActivity implements ContactListFragment.OnUserActionListener,
        ContactEditFragment.EditContactListener, ContactCreateFragment.CreateContactActionListener {

    private static final String TAG = "ContactActivity";

    private static final String FRAGMENT_TAGS_KEY ="state_fragments_by_tag_keys" ;

    private static final String DISPLAYED_SCREEN_KEY = "state_displayed_fragments";

    public static final String DELETED_IDS_EXTRA = "deleted_contact_ids_list";

    /**
     * Each constant's tag is the fragment tag used in showScreen and in the lookups by tag, so
     * changing one stops saved fragments from being found.
     */
    enum ContactScreen implements Parcelable {
        EDIT_CONTACT("contact_edit_tag"),
        CREATE_CONTACT("create_contact_tag"),
        LIST_CONTACT("contact_list_tag"),
        OUTGOING_EMAIL_WHITELIST("outgoing_email_whitelist");

        private String tag;

        ContactScreen(String tag) {
            this.tag = tag;
        }

        @Override
        public String toString() {
            return tag;
        }

        public static final Parcelable.Creator<ContactScreen> CREATOR = new ContactTypeParcelCreator();

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, so reordering the constants changes which screen a
            // saved state restores to.
            dest.writeInt(ordinal());
        }
    }

    /**
     * Ids reported through onContactRemoved and onContactDeleted; they are kept across recreation
     * and sent back to AlertActivity.
     */
    private ArrayList<Integer> deletedContactIds;

    /**
     * Last fragment shown for each screen; entries are never removed, so showListScreen can reuse
     * an earlier list fragment.
     */
    private Map<ContactScreen, Fragment> fragmentsByScreen;

    /**
     * Null until a screen is shown or restored; onCreate shows the list when it is still null.
     */
    private ContactScreen currentScreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentsByScreen = new HashMap<>();
        deletedContactIds = new ArrayList<>();

        setContentView(R.layout.activity_contact);

        // Must run before the null check below, since it fills currentScreen and fragmentsByScreen
        // from the saved state.
        restoreState(savedInstanceState);

        if (currentScreen == null) {
            showListScreen();
        }

        // A create form that survived recreation is registered again as the current screen.
        // Otherwise, on a fresh launch, the "new_contact_email" extra opens a new create form.
        if (getSupportFragmentManager().findFragmentByTag(ContactScreen.CREATE_CONTACT.tag) != null) {
            showScreen((ContactCreateFragment) getSupportFragmentManager()
                    .findFragmentByTag(ContactScreen.CREATE_CONTACT.tag), ContactScreen.CREATE_CONTACT);
        } else if (savedInstanceState == null
                && getIntent().getStringArrayListExtra("new_contact_email") != null) {
            showScreen(new ContactCreateFragment(), ContactScreen.CREATE_CONTACT);
        }
    }

    private void showListScreen() {
        // Reuses the recorded list fragment, which after recreation is the one the FragmentManager
        // restored, instead of building a new list.
        Fragment fragment = fragmentsByScreen.get(ContactScreen.LIST_CONTACT);
        if (fragment != null) {
            showScreen(fragment, ContactScreen.LIST_CONTACT);
        } else {
            Fragment contactListFragment = new ContactListFragment();
            showScreen(contactListFragment, ContactScreen.LIST_CONTACT);
        }
    }

    private void showScreen(Fragment fragment, ContactScreen screen) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        // The tag is screen.toString(), the constant's tag, which restoreState and onCreate look
        // fragments up by.
        transaction.replace(R.id.root_activity_contact, fragment, screen.toString());
        transaction.commit();
        // currentScreen changes at once although the commit runs later, so calls in the same pass
        // already see the new screen.
        currentScreen = screen;
        fragmentsByScreen.put(screen, fragment);
    }

    @Override
    public void onContactListRefresh() {
        showListScreen();
    }

    @Override
    public void showContactDetail(String id) {
        Fragment fragment = new ContactEditFragment();
        final Bundle arguments = new Bundle();
        // The edit form reads the chosen contact from the contact_name_to_edit argument.
        arguments.putString("contact_name_to_edit", id);
        fragment.setArguments(arguments);
        showScreen(fragment, ContactScreen.EDIT_CONTACT);
    }

    private Fragment currentFragment() {
        return fragmentsByScreen.get(currentScreen);
    }

    @Override
    public void onBackPressed() {
        // Order matters: a fragment implementing ActionCallback handles back itself first, the
        // whitelist returns to the list, and only then does the activity finish, with the deleted
        // ids set as result when AlertActivity started it for a result.
        if (currentFragment() != null && currentFragment() instanceof ActionCallback) {
            ((ActionCallback) currentFragment()).onAction();
        } else if (currentScreen == ContactScreen.OUTGOING_EMAIL_WHITELIST) {
            showListScreen();
        } else if (getCallingActivity() != null &&
                getCallingActivity().getClassName().equals(AlertActivity.class.getName())) {
            setDeletedResult();
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    private void setDeletedResult() {
        final Intent resultData = new Intent();
        resultData.putIntegerArrayListExtra(DELETED_IDS_EXTRA, deletedContactIds);
        setResult(RESULT_OK, resultData);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuItem_export_contacts:
                showExportDialog();
                return true;
            case R.id.menuItem_whitelist:
                showScreen(new OutgoingEmailWhitelistFragment(), ContactScreen.OUTGOING_EMAIL_WHITELIST);
                return true;
            case android.R.id.home:
                // Up from the whitelist returns to the list; from a create or edit form it runs
                // the form's save trigger if the fragment is a ContactSaveFragment; from the list
                // it sets the deleted ids result when needed and navigates up to EmailActivity.
                if (currentScreen == ContactScreen.OUTGOING_EMAIL_WHITELIST) {
                    showListScreen();
                } else if (currentScreen == ContactScreen.CREATE_CONTACT ||
                        currentScreen == ContactScreen.EDIT_CONTACT) {
                    if (currentFragment() != null && currentFragment() instanceof ContactSaveFragment) {
                        ((ContactSaveFragment)currentFragment()).onTrigger();
                    } else {
                        return super.onOptionsItemSelected(item);
                    }
                } else if (currentScreen == ContactScreen.LIST_CONTACT) {
                    if (getCallingActivity() != null &&
                            getCallingActivity().getClassName().equals(AlertActivity.class.getName())) {
                        setDeletedResult();
                    }
                    Intent upIntent = new Intent(this, EmailActivity.class);
                    NavUtils.navigateUpTo(this, upIntent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        // The current screen is restored even when its fragment is not found, in which case
        // currentFragment() returns null.
        currentScreen = savedInstanceState.getParcelable(DISPLAYED_SCREEN_KEY);
        ArrayList<ContactScreen> fragmentsList = savedInstanceState.getParcelableArrayList(FRAGMENT_TAGS_KEY);
        if (fragmentsList != null) {
            FragmentManager supportFragmentManager = getSupportFragmentManager();
            for (ContactScreen fragmentType : fragmentsList) {
                // Only screens whose fragment the FragmentManager recreated under that tag get an
                // entry.
                Fragment fragment = supportFragmentManager.findFragmentByTag(fragmentType.toString());
                if (fragment != null) {
                    fragmentsByScreen.put(fragmentType, fragment);
                }
            }
        }

        if (savedInstanceState.containsKey(DELETED_IDS_EXTRA)) {
            // Replaces the empty list made in onCreate, keeping deletions made before recreation.
            deletedContactIds = savedInstanceState.getIntegerArrayList(DELETED_IDS_EXTRA);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(DISPLAYED_SCREEN_KEY, currentScreen);
        // Only the screen keys are saved; the fragments are recreated by the FragmentManager and
        // matched by tag in restoreState.
        outState.putParcelableArrayList(FRAGMENT_TAGS_KEY, new ArrayList<>(fragmentsByScreen.keySet()));
        outState.putIntegerArrayList(DELETED_IDS_EXTRA, deletedContactIds);
    }

    private void showExportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.export_contact);
        builder.setMessage(R.string.admin_export_contact_details);
        builder.setPositiveButton(R.string.yes, new ContactExportClickListener(
                this));
        builder.setNegativeButton(R.string.no, new ContactCancelListener(this));

        builder.show();
    }

    @Override
    public void onFormDismissed() {
        showListScreen();
    }

    @Override
    public void createContact() {
        showScreen(new ContactCreateFragment(), ContactScreen.CREATE_CONTACT);
    }

    @Override
    public void onContactRemoved(int id) {
        // Removal and deletion both record the id for the result and return to the list.
        deletedContactIds.add(id);
        showListScreen();
    }

    @Override
    public void onEditFinished() {
        showListScreen();
    }

    @Override
    public void onContactDeleted(int id) {
        deletedContactIds.add(id);
        showListScreen();
    }

    @Override
    public void exportContacts() {
        showExportDialog();
    }

    @Override
    public void whitelistContacts() {
        showScreen(new OutgoingEmailWhitelistFragment(), ContactScreen.OUTGOING_EMAIL_WHITELIST);
    }

    @Override
    public void onListReloadRequested() {
        showListScreen();
    }
}
