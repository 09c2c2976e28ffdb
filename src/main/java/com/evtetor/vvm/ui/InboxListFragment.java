/*
 * Shows one folder of voicemail messages, chosen by the tab string given at construction (inbox,
 * saved or trash), as a list fed by a CursorLoader on the messages summary URI. getFolderSelection
 * supplies the WHERE clause and getSortingOrder the ORDER BY; prepareListView starts the loader
 * and onLoadFinished swaps the cursor into a MessageCursorAdapter. A row tap opens playback and an
 * icon tap opens a context menu, while check boxes fill checkListArray, which the bulk actions
 * read and then clear. Writes go through a DBMessageHandler that reports failures back through the
 * DBMessageCallback methods, and VVMDialogFragment confirmations call back into this fragment by
 * their target request code.
 */
package com.evtetor.vvm.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evtetor.vvm.contacts.ContactHelper;
import com.evtetor.vvm.contacts.DrawableCache;
import com.evtetor.vvm.provider.Messages;
import android.os.AsyncTask;
import com.evtetor.vvm.util.ConcurrencyUtil;
import com.evtetor.vvm.util.DBMessageCallback;
import com.evtetor.vvm.util.DBMessageHandler;
import com.evtetor.vvm.util.TextUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import nl.prirotor.vvm.R;

/**
 * This class represents the inbox.
 */
public class InboxListFragment extends ListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, DBMessageCallback, CallStarter {
	/**
	 * Projection for the loader. The *_COLUMN constants below are indexes into this array, and _ID
	 * at index 0 is read as getInt(0), so reordering it means updating all of them.
	 */
	private static final String[] MESSAGE_COLUMNS = {
		BaseColumns._ID,
		"msg_from", "contact_name",
		"msg_date", "is_seen",
		"duration", "folder_id",
		"description", "contact_key",
		"contact_id",
		"importance", "mimetype"};

	/**
	 * Values of currentSorting; getSortingOrder turns each into an ORDER BY clause.
	 */
	private static final int SORT_BY_DATE = 0;
	private static final int SORT_BY_NAME = 1;
	private static final int SORT_BY_DURATION = 2;

	/**
	 * Indexes into MESSAGE_COLUMNS, for example 6 is folder_id and 9 is contact_id.
	 */
	private static final int FOLDER_ID_COLUMN = 6;
	private static final int FROM_COLUMN = 1;
	private static final int NAME_COLUMN = 2;
	private static final int DATE_COLUMN = 3;
	private static final int SEEN_COLUMN = 4;
	private static final int DURATION_COLUMN = 5;
	private static final int COLUMN_CONTACT_LOOKUP = 8;
	private static final int COLUMN_CONTACT_ID = 9;
	private static final int MIMETYPE_COLUMN = 11;

	/**
	 * Target request codes for VVMDialogFragment alerts; its OK button switches on them. The
	 * single-item codes act on currentItemId, the _MULTIPLE codes on the checked rows.
	 */
	private static final int DIALOG_DELETE = 0;
	private static final int DIALOG_TRASH = 1;

	/**
	 * Request codes for the failure confirmations, whose OK button only cancels the dialog.
	 */
	protected static final int DIALOG_DELETE_FAILED = 100;
	protected static final int DIALOG_SAVE_FAILED = 101;
	
	private static final int DIALOG_DELETE_MULTIPLE = 2;
	private static final int DIALOG_TRASH_MULTIPLE = 3;

	/**
	 * Menu item ids added in onCreateContextMenu and matched in onContextItemSelected.
	 */
	static final int CONTEXT_MENU_DELETE = 1;
	static final int CONTEXT_MENU_SAVE = 2;
	private static final int CONTEXT_MENU_CALL = 4;
	private static final int CONTEXT_MENU_SENDMESSAGE = 5;
	private static final int CONTEXT_MENU_ADD_CONTACT = 7;
	private static final int CONTEXT_MENU_OPEN_CONTACT = 8;
	private static final int CONTEXT_MENU_FORWARDMESSAGE = 9;

	static final String TAG = "vvm_ui";
	private static final String DIALOG_FRAGMENT_TAG = "dialogFragmentTag";

	/**
	 * Folder ids used in the selection strings; FOLDER_INBOX is also compared with folder_id in
	 * moveSelectedItemToTrash.
	 */
	private static final int FOLDER_INBOX = 0;
	private static final int FOLDER_SAVE = 1;
	private static final int FOLDER_TRASH = 2;

	/**
	 * Message _ID of the menu row, set in onContextItemSelected and read by the single-item trash
	 * and delete actions.
	 */
	private long currentItemId;
	/** The list position of the row whose menu is open. */
	private int menuPosition;
	/**
	 * contact_id of the menu row, or -1 when that column is null.
	 */
	private long messageContactId;
	/**
	 * Checked rows, keyed by cursor position with the message _ID as value. It stays null until
	 * the first onLoadFinished, so the bulk actions need a finished load before they run.
	 */
	private SparseIntArray checkListArray;


	private MessagesListActivity parentActivity;

	private MessageCursorAdapter adapter;

	/**
	 * Created in onActivityCreated with this fragment as its callback.
	 */
	protected DBMessageHandler queryHandler;
	private String messageContactLookup;
	/**
	 * True until the first onStop; onStart passes it on so that only the first start uses
	 * initLoader and later starts restart the loader.
	 */
	private boolean isFirstStart = true;



	public static final String TAB_TAG_INBOX = "inbox";
	public static final String TAB_TAG_SAVED = "saved";
	public static final String TAB_TAG_DELETED = "deleted";
	/**
	 * One of the TAB_TAG_ constants, set only by the one-argument constructor. When it is null the
	 * selection and view id fall through to the inbox values.
	 */
	private String currentTab;

	private int currentSorting = SORT_BY_DATE;

	/**
	 * Seen state of the single checked message, recomputed in checkCheckbox when exactly one row
	 * is checked and reset to false when none are.
	 */
	private boolean isFirstCheckedMessageRead = false;

	public InboxListFragment() {
		super();
	}
	
	public InboxListFragment(String tabID) {
	    super();
	    currentTab = tabID;
	}

	/**
	 * A transparent cache hint lets the drawable background show through while the list scrolls.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		ListView listView = (ListView) view.findViewById(android.R.id.list);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setBackgroundResource(R.drawable.background);
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means the host must be a MessagesListActivity; any other activity throws
		// ClassCastException here.
		parentActivity = (MessagesListActivity) activity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The handler is built here because it needs the attached activity's content resolver.
		setRetainInstance(true);
		queryHandler = new DBMessageHandler(this,
				parentActivity.getContentResolver());
	}

	@Override
	public void onStart() {
		super.onStart();
		// The shared photo cache is emptied on every start, so each row rebuilds its icon through
		// AsyncContactPhotoLoader.
		DrawableCache.getInstance().clear();
		initializeList(isFirstStart);
	}
	@Override
    public void onStop() {
        super.onStop();
        // From now on, onStart re-runs the query instead of reusing the loader's last result.
        isFirstStart = false;
    }

	/**
	 * The loader id is the view id, so each tab keeps its own loader in the LoaderManager.
	 */
	private void initializeList(boolean isInitalInitialization) {
		prepareListView(getViewId(), getFolderSelection(), isInitalInitialization);

	}

	/**
	 * For example, the saved tab gives "FOLDER_ID=1" and the trash tab "FOLDER_ID=2 AND
	 * is_deleted=0", while the inbox also matches rows with a null folder id. prepareListView
	 * stores the string as the list view's tag, and playVoiceMessage forwards it.
	 */
	public String getFolderSelection() {
		if (TAB_TAG_DELETED.equals(currentTab)) {
			return "FOLDER_ID=" + FOLDER_TRASH
					+ " AND is_deleted=0";
		}
		if (TAB_TAG_SAVED.equals(currentTab)) {
			return "FOLDER_ID=" + FOLDER_SAVE;
		}

		return "FOLDER_ID IS NULL OR FOLDER_ID=" + Messages.Folders.INBOX_FOLDER;

	}

	/**
	 * Gives 0 for inbox, 1 for saved and 2 for deleted; these serve as loader ids.
	 */
	public int getViewId() {
		if (TAB_TAG_DELETED.equals(currentTab))
			return 2;
		if (TAB_TAG_SAVED.equals(currentTab))
			return 1;

		return 0;
	}

	/**
	 * The name order uses LOCALIZED collation with newest first among equal names; an unknown
	 * value is logged and falls back to date order.
	 */
	private String getSortingOrder() {
	    String sortOrder;
		switch (currentSorting) {
        case SORT_BY_DATE:
            sortOrder = "msg_date DESC";
            break;
        case SORT_BY_NAME:
            sortOrder = "contact_name COLLATE LOCALIZED,msg_date DESC";
            break;
        case SORT_BY_DURATION:
            sortOrder = "duration DESC";
            break;
        default:
            Log.w(TAG, "Invalid sorting type " + currentSorting);
            sortOrder = "msg_date DESC";
            break;
        }

		return sortOrder;
	}

	/**
	 * Only a change does anything. A visible list re-queries through restartLoader, and the checks
	 * are cleared because they are keyed by cursor positions that a new order moves.
	 */
	public void setSortingOrder(int sortingOrder) {
		if (currentSorting != sortingOrder) {
			currentSorting = sortingOrder;
			if (isVisible()) {
				initializeList(false);
			}
			clearSelection();
		}
	}

	/**
	 * Each call makes a new, empty adapter that onLoadFinished fills. initLoader hands back an
	 * existing loader with this id and its last result, while restartLoader drops it and queries
	 * again with the current selection and sort.
	 */
	private void prepareListView(int viewId, String selection, boolean isInitalInitialization) {

		Bundle args = new Bundle();
		args.putString("selection", selection);
		setListShown(false);
		adapter = new MessageCursorAdapter(getActivity().getLayoutInflater(), getActivity(), this);
		if (isInitalInitialization) {
			getLoaderManager().initLoader(viewId, args, this);
		} else {
			getLoaderManager().restartLoader(viewId, args, this);
		}

		ListView currentView = getListView();
		setListAdapter(adapter);
		currentView.setTag(selection);

	}

	/**
	 * The row's id goes onto the summary URI, and the list's selection (the list view tag) and
	 * ORDER BY go along as extras. Autoplay comes from the "user_settings_autoplay" preference and
	 * defaults to true.
	 */
	private void playVoiceMessage(long id) {
		Intent intent = new Intent(getActivity(), PlaybackActivity.class);
		intent.setData(ContentUris.withAppendedId(
				Messages.CONTENT_SUMMARY_URI,
				id));
		intent.putExtra("view_filter", (String) getListView().getTag());

		intent.putExtra("sorting", getSortingOrder());

		SharedPreferences prefs = getActivity().getSharedPreferences(
				"user_settings_prefs", 0);

		intent.putExtra("extra_playback_autostart",
				prefs.getBoolean(
						"user_settings_autoplay",
						true));

		startActivity(intent);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Contact fields come from the tapped row, whatever row the list bound last. A null
		// contact_id becomes -1, so isContactInList sees no id.
		if (adapter.getCursor() != null) {
			// getPositionForView maps the tapped icon back to its adapter position, which
			// onContextItemSelected later reuses as menuPosition.
			menuPosition = getListView().getPositionForView(v);
			adapter.getCursor().moveToPosition(menuPosition);
			messageContactLookup = adapter.getCursor().getString(COLUMN_CONTACT_LOOKUP);
			messageContactId = (adapter.getCursor().isNull(COLUMN_CONTACT_ID)? -1l:adapter
					.getCursor().getLong(COLUMN_CONTACT_ID));
		}

		// order increases with each added item, so items show in the order they are added. Call
		// and send appear only for a known caller, forward always appears, and the contact entry
		// is "open" for a matched contact or else "add" for a known caller.
		int order = 1;
		menu.setHeaderTitle(R.string.context_menu_header);
		if(!isCallerUnknown()){
			menu.add(0, CONTEXT_MENU_CALL, order++, R.string.context_menu_call);
			menu.add(0,CONTEXT_MENU_SENDMESSAGE,order++,R.string.context_menu_sendto);
		}
			menu.add(0,CONTEXT_MENU_FORWARDMESSAGE,order++,R.string.playback_menu_forward_message);


		if (isContactInList()) {
			menu.add(0, CONTEXT_MENU_OPEN_CONTACT, order++,
					R.string.playback_open_contact);
		} else if(!isCallerUnknown() ) {
			menu.add(0, CONTEXT_MENU_ADD_CONTACT, order++,
					R.string.playback_add_contact);
		}
	}

	/**
	 * Either a lookup key or a positive id counts as a match; the -1 stored for a null contact_id
	 * counts as none.
	 */
	private boolean isContactInList() {
		return messageContactLookup != null || messageContactId > 0;
	}

	/**
	 * Reads msg_from at the cursor's current row, so the cursor must already sit on the menu row,
	 * as onCreateContextMenu and onContextItemSelected arrange.
	 */
	private boolean isCallerUnknown() {
		return getString(R.string.unknownCallerName).equals(
				adapter.getCursor().getString(FROM_COLUMN));
	}

	/**
	 * The cursor sits on the menu row, moved there in onContextItemSelected. Any folder other than
	 * FOLDER_INBOX marks the message as local for the handler.
	 */
	private void moveSelectedItemToTrash() {
		Log.v(TAG, "Current selected ID " + currentItemId );
		boolean isSelectedMessageLocal = false;

		if (adapter.getCursor() != null) {
			isSelectedMessageLocal = adapter.getCursor().getInt(FOLDER_ID_COLUMN) != FOLDER_INBOX;
		}

		queryHandler.moveMessageToTrash((int) currentItemId,
				isSelectedMessageLocal);

	}

	/**
	 * The handler's flag is true only when the list shows the saved tab.
	 */
	private void moveSelectedItemsToTrash() {

		Collection<Integer> ids = getSelectedItemIds();
		queryHandler.moveMessagesToTrash(ids,
				TAB_TAG_SAVED.equals(currentTab));
		clearSelection();
	}

	private void permanentDeleteSelectedItems() {

		Collection<Integer> ids = getSelectedItemIds();
		queryHandler.permanentDeleteMessages(ids);
		clearSelection();
	}

	/**
	 * The handler's flag is true in every tab except the inbox.
	 */
	public void markSelectedAsRead() {
		Collection<Integer> ids = getSelectedItemIds();
		queryHandler.markMessagesAsSeen(ids, !TAB_TAG_INBOX.equals(currentTab));
		clearSelection();
	}

	/**
	 * checkCheckbox(null) tells the activity that nothing is checked. Visible check boxes take the
	 * cleared state the next time their rows are bound, through isItemChecked.
	 */
	public void clearSelection() {

		if (checkListArray != null) {
			checkListArray.clear();
		}
		checkCheckbox(null);
	}

	/**
	 * In the trash tab the confirmation leads to permanent deletion; elsewhere it moves the rows
	 * to trash. The checked count picks the plural form and fills it in, for example 3 checked
	 * rows yields the plural text with 3.
	 */
	public void deleteSelectedMessages() {

		VVMDialogFragment dialog;
		if (TAB_TAG_DELETED.equals(currentTab)) {
			dialog = VVMDialogFragment.newAlertDialog(
					R.string.context_menu_trash,
					getResources().getQuantityString(
							R.plurals.permanent_delete_dialog_confirm_msg,
							checkListArray.size(), checkListArray.size()));
			dialog.setTargetFragment(this, DIALOG_TRASH_MULTIPLE);
		}
		else {
			dialog = VVMDialogFragment.newAlertDialog(
					R.string.context_menu_delete,
					getResources().getQuantityString(
							R.plurals.delete_dialog_confirm_msg,
							checkListArray.size(), checkListArray.size()));
			dialog.setTargetFragment(this, DIALOG_DELETE_MULTIPLE);
		}

		dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);

	}

	public void saveSelectedMessages() {
		Collection<Integer> ids = getSelectedItemIds();
		queryHandler.saveMessages(ids,
		!TAB_TAG_INBOX.equals(currentTab));
		clearSelection();
	}

	/**
	 * Returns the message ids in ascending order of their list positions.
	 */
	private Collection<Integer> getSelectedItemIds() {
		Collection<Integer> col = new ArrayList<Integer>();
		for (int i = 0; i < checkListArray.size(); i++) {
			col.add(checkListArray.valueAt(i));
		}
		return col;
	}

	/**
	 * Runs when the DIALOG_TRASH confirmation is accepted.
	 */
	protected void permanentDeleteSelectedItem() {
		queryHandler.permanentDeleteMessage((int) currentItemId);

	}



	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean result = false;
		int id = item.getItemId();
		// Column 0 is the message _ID, read from the tapped row before any branch uses it; the list
		// may have bound other rows while the menu was open.
		adapter.getCursor().moveToPosition(menuPosition);
		currentItemId = adapter.getCursor().getInt(0);
		switch (id) {

		// A contact id other than -1 leads to the number picker in showReplyDetailDialog;
		// otherwise the SMS goes to msg_from.
		case CONTEXT_MENU_SENDMESSAGE: {
			result = true;
			if (adapter.getCursor() != null) {
				if(messageContactId != -1){
					showReplyDetailDialog();
				}else{
					sendMessage(adapter.getCursor().getString(FROM_COLUMN));
				}
			}
		}
		break;
		// Only a matched contact with more than one number gets the picker, with this fragment as
		// its call starter; any other case dials msg_from directly.
		case CONTEXT_MENU_CALL: {
			result = true;
			if (adapter.getCursor() != null) {
				String[] phoneNumberArray = null;
				if (isContactInList()) {
					phoneNumberArray = ContactHelper.getPhoneNumbers(getActivity(),
							messageContactId, messageContactLookup);
				}

				if (phoneNumberArray != null && phoneNumberArray.length > 1) {
					DialogFragment dialog = NumberSelectionDialogFragment.createCallDialog(this);
					Bundle args = new Bundle();
					args.putStringArray("numbers", phoneNumberArray);
					dialog.setArguments(args);

					dialog.show(getFragmentManager(), "call");
				} else {
					call(adapter.getCursor().getString(FROM_COLUMN));
				}
			}
		}
		break;
		case CONTEXT_MENU_ADD_CONTACT:
			result = true;
			ContactHelper.addContact(adapter.getCursor().getString(FROM_COLUMN),
					getActivity());
			break;
		case CONTEXT_MENU_OPEN_CONTACT:
			result = true;
			ContactHelper.showDetails(getActivity(), messageContactLookup,
					messageContactId);
			break;
		// Forwards the row's mime type, a file URI built from the message id, and the _ID column
		// read as a string under "messageUid".
		case CONTEXT_MENU_FORWARDMESSAGE:
			result = true;

			Bundle extras = new Bundle();

			extras.putString("mime", adapter.getCursor().getString(MIMETYPE_COLUMN));
			extras.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(Messages.CONTENT_FILE_URI, ""+currentItemId));
			extras.putString("messageUid", adapter.getCursor().getString(0));
			AppChooserActivity.forwardByEmailMessage(getActivity().getApplicationContext(), extras);


			break;

		default:
			result = super.onContextItemSelected(item);
			break;

		}
		return result;
	}



	/**
	 * ACTION_SENDTO with an smsto URI opens a messaging app addressed to the number.
	 */
	protected void sendMessage(String item) {
		Uri smsto = Uri.fromParts("smsto", item, null);
		Intent call = new Intent(Intent.ACTION_SENDTO, smsto);
		startActivity(call);
	}

	/**
	 * A single number is texted at once, and several numbers open a picker that also gets
	 * msg_from. Nothing happens when the row has no matched contact.
	 */
	private void showReplyDetailDialog() {
		if (isContactInList()) {
			String[] phoneNumberArray = ContactHelper.getPhoneNumbers(getActivity(),
					messageContactId, messageContactLookup);

			if (phoneNumberArray.length == 1) {
				sendMessage(phoneNumberArray[0]);
			}
			else {
			Bundle args = new Bundle();
			DialogFragment dlg = NumberSelectionDialogFragment.createReplyDialog();
			args.putStringArray("numbers", phoneNumberArray);
			args.putString("from", adapter.getCursor().getString(FROM_COLUMN));
			dlg.setArguments(args);
			dlg.show(getFragmentManager(), "rplyDlg");
			}
		}
	}


	/**
	 * The selection comes from the args bundle and the sort order is read when the loader is
	 * created, so a new sort only takes effect through restartLoader.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		CursorLoader cursor = new CursorLoader(getActivity(),
				Messages.CONTENT_SUMMARY_URI, MESSAGE_COLUMNS, bundle.getString("selection"), null,
				getSortingOrder());
		return cursor;
	}

	/**
	 * checkListArray is allocated once, with the first result's row count as its starting
	 * capacity. The list animates in when the fragment is resumed and appears without animation
	 * otherwise.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (checkListArray == null) {
			checkListArray = new SparseIntArray(cursor.getCount());
		}
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();
		if (isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

	/**
	 * The failure dialog uses DIALOG_DELETE_FAILED, so its OK button just cancels it.
	 */
	@Override
	public void deleteMessageFailed(int messageID) {
		VVMDialogFragment dialog = VVMDialogFragment.newConfirmationDialog(
				R.string.context_menu_delete,
				getResources().getString(R.string.delete_message_failed));
		dialog.setTargetFragment(this, DIALOG_DELETE_FAILED);
		dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
	}

	@Override
	public void saveMessageFailed(int messageID) {
		VVMDialogFragment dialog = VVMDialogFragment.newConfirmationDialog(
				R.string.context_menu_save,
				getResources().getString(R.string.save_message_failed));
		dialog.setTargetFragment(this, DIALOG_SAVE_FAILED);
		dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
	}

	@Override
	public void returnMessageFolderCursor(Cursor cursor) {
		// do nothing

	}

	@Override
	public void returnFilteredMessageCursor(Cursor cursor) {
		// do nothing

	}

	@Override
	public void deleteMessageSucceed(int token, int result) {
		// do nothing

	}

	@Override
	public void saveMessageSucceed(int token, int result) {
		// do nothing

	}

	/**
	 * A failed move to trash shows the same dialog as a failed delete.
	 */
	@Override
	public void moveMessageToTrashFailed(int messageID) {
		deleteMessageFailed(messageID);

	}

	@Override
	public void moveMessageToTrashSucceed(int token, int result) {
		// do nothing

	}

	/**
	 * ACTION_CALL places the call without a confirmation screen and needs the CALL_PHONE
	 * permission.
	 */
	@Override
	public void call(String number) {
		Uri tel = Uri.fromParts("tel", number, null);
		Intent call = new Intent(Intent.ACTION_CALL, tel);
		startActivity(call);
	}

	/**
	 * Title, message and type are kept in the arguments so the dialog can be rebuilt from them.
	 * ALERT dialogs get OK and Cancel, and OK runs the action named by the target request code on
	 * the target InboxListFragment; CONFIRMATION dialogs get a single OK.
	 */
	public static final class VVMDialogFragment extends DialogFragment {
		private static final String TITLE_KEY = "title";
		private static final String MESSAGE_KEY = "message";
		private static final String TYPE_KEY = "type";
		private static final int ALERT = 1;
		private static final int CONFIRMATION = 2;

		public VVMDialogFragment() {
			super();
		}

		public static VVMDialogFragment newAlertDialog(int title,
				String message) {
			return newDialog(title, message, ALERT);
		}

		public static VVMDialogFragment newConfirmationDialog(int title,
				String message) {
			return newDialog(title, message, CONFIRMATION);
		}

		/**
		 * Every instance is retained and cancelable.
		 */
		private static VVMDialogFragment newDialog(int title, String message,
				int type) {
			VVMDialogFragment fragment = new VVMDialogFragment();
			Bundle args = new Bundle();
			args.putInt(TITLE_KEY, title);
			args.putString(MESSAGE_KEY, message);
			args.putInt(TYPE_KEY, type);
			fragment.setArguments(args);
			fragment.setRetainInstance(true);
			fragment.setCancelable(true);
			return fragment;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt(TITLE_KEY);
			String message = getArguments().getString(MESSAGE_KEY);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_dialog_alert).setTitle(title)
					.setMessage(message);
			// An unknown type is logged and builds a dialog with no buttons.
			switch (getArguments().getInt(TYPE_KEY)) {
			case ALERT:
				handleAlertDialog(builder);
				break;

			case CONFIRMATION:
				handleConfirmationDialog(builder);
				break;

			default:
				Log.v(TAG, "Dialog type " + getArguments().getInt(TYPE_KEY)
						+ " is not known");
				break;
			}
			return builder.create();
		}

		private void handleConfirmationDialog(AlertDialog.Builder builder) {
			builder.setNeutralButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both failure codes simply cancel the dialog; any other code is only
							// logged.
							switch (getTargetRequestCode()) {
							case DIALOG_DELETE_FAILED:
							case DIALOG_SAVE_FAILED:
								dialog.cancel();
								break;

							default:
								Log.v(TAG, "Request code " + getTargetRequestCode()
										+ " is not known");
								break;
							}
						}

					});
		}

		private void handleAlertDialog(AlertDialog.Builder builder) {
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The target fragment is cast to InboxListFragment, so these dialogs
							// must target that class.
							switch (getTargetRequestCode()) {
							case DIALOG_DELETE:
								((InboxListFragment) getTargetFragment())
								.moveSelectedItemToTrash();
								break;
							case DIALOG_TRASH:
								((InboxListFragment) getTargetFragment())
								.permanentDeleteSelectedItem();
								break;
							case DIALOG_DELETE_MULTIPLE:
								((InboxListFragment) getTargetFragment())
								.moveSelectedItemsToTrash();
								break;
							case DIALOG_TRASH_MULTIPLE:
								((InboxListFragment) getTargetFragment())
								.permanentDeleteSelectedItems();
								break;

							default:
								Log.v(TAG, "Request code " + getTargetRequestCode()
										+ " is not known");
								break;
							}
						}

					}).setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}

							});
		}

		/**
		 * Clearing the dismiss listener before the view is destroyed keeps a retained dialog from
		 * being dismissed when it is torn down along with its activity.
		 */
		@Override
		public void onDestroyView() {
			if (getDialog() != null && getRetainInstance())
				getDialog().setOnDismissListener(null);
			super.onDestroyView();
		}

	}

	/**
	 * Created with no cursor and no auto-requery; onLoadFinished supplies the cursor. newView
	 * stores a ViewHolder as the row's tag, and bindView reuses it for recycled rows.
	 */
	static class MessageCursorAdapter extends CursorAdapter {
		private final LayoutInflater inflater;
		private InboxListFragment fragment;

		public MessageCursorAdapter(LayoutInflater inflater, Context context,
				InboxListFragment fragment) {
			super(context, null, false);
			this.inflater = inflater;
			this.fragment = fragment;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			bindViewHolder((ViewHolder) view.getTag(), context, cursor);

		}

		@Override
		public View newView(final Context context, Cursor cursor, ViewGroup viewgroup) {
			View messageView = inflater.inflate(R.layout.message_item,
					null);


			final ViewHolder holder = new ViewHolder();
			holder.from = (TextView) messageView.findViewById(R.id.from);
			holder.dateTime = (TextView) messageView
					.findViewById(R.id.date_time);
			holder.duration = (TextView) messageView
					.findViewById(R.id.duration);
			holder.image = (ImageView) messageView.findViewById(R.id.icon);
			// The icon is registered only long enough to open its menu, then unregistered, so it
			// does not keep a long-press menu between taps.
			holder.image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.clearSelection();
					fragment.registerForContextMenu(v);
					fragment.parentActivity.openContextMenu(v);
					fragment.unregisterForContextMenu(v);
				}

			});


			holder.checkbox = (CheckBox) messageView.findViewById(R.id.check);


			messageView.setTag(holder);

			bindViewHolder(holder, context, cursor);



			// The message id is taken from the "from" view's tag, which bindViewHolder sets to the
			// row's _ID.
			messageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					fragment.clearSelection();
					View view = v.findViewById(R.id.from);
					int tag = (Integer) view.getTag();
					fragment.playVoiceMessage(tag);

				}
			});

			holder.checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					fragment.checkCheckbox(holder.checkbox);
				}
			});

			// Taps on the larger check_parent area are forwarded to the check box, so its listener
			// runs checkCheckbox.
			messageView.findViewById(R.id.check_parent).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					holder.checkbox.performClick();
				}
			});



			return messageView;
		}

		/**
		 * A recycled row may still have a photo load running for its earlier message; cancelling
		 * it keeps a late result from replacing this row's icon.
		 */
		private void bindViewHolder(ViewHolder holder, Context context, Cursor cursor) {

			if (holder.asyncContactPhotoLoader != null && !holder.asyncContactPhotoLoader.isCancelled()) {
				holder.asyncContactPhotoLoader.cancel(true);
				holder.asyncContactPhotoLoader = null;
			}

			int id = cursor.getInt(0);

			// The checked state is looked up by message id, and the tag stores the cursor position
			// that checkCheckbox reads back.
			holder.checkbox.setChecked(fragment.isItemChecked(id));
			holder.checkbox.setTag(cursor.getPosition());

			// Shows contact_name, or msg_from when the name is empty; when msg_from equals the
			// unknown-caller string, the missing-number text is shown instead.
			String callerName = cursor.getString(NAME_COLUMN);

			String from = cursor.getString(FROM_COLUMN);
			if (TextUtils.isEmpty(callerName)) {
				if (context.getResources().getString(
						R.string.unknownCallerName).equals(from)) {
					holder.from
							.setText(context
									.getResources()
									.getString(
											R.string.callerMsisdnMissingDisplayString));
				} else {
					holder.from.setText(from);
				}
			} else {
				holder.from.setText(callerName);

			}

			holder.from.setTag(id);
			holder.duration
			.setText(TextUtil.formatCallDuration(context, cursor.getLong(DURATION_COLUMN)));
			holder.dateTime.setText(TextUtil.formatCallingDate(context, new Date(cursor
					.getLong(DATE_COLUMN))));

			// is_seen equal to 1 gives normal text and any other value gives bold.
			boolean isSeen = cursor.getLong(SEEN_COLUMN) == 1;
			
			// The cache key is lookup + "_" + id; for example, a null lookup and a null contact_id
			// give "null_-1".
			long messageContactId = (cursor.isNull(9) ? -1:cursor.getLong(9));
			String messageContactLookup = cursor.getString(8);

			Drawable cachedPhoto = AsyncContactPhotoLoader.getFromCache(messageContactLookup, messageContactId);

			// A cache miss first clears the icon, then starts a loader on the shared executor to
			// fill it in.
			holder.image.setImageDrawable(cachedPhoto);
			if(cachedPhoto == null){
				AsyncContactPhotoLoader asyncContactPhotoLoader = new AsyncContactPhotoLoader(context,
						holder, messageContactId, messageContactLookup);
				holder.asyncContactPhotoLoader = asyncContactPhotoLoader;
				asyncContactPhotoLoader.executeOnExecutor(ConcurrencyUtil.getExecutor());
			}


			holder.duration
			.setText(TextUtil.formatCallDuration(context, cursor.getLong(DURATION_COLUMN)));
			holder.dateTime.setText(TextUtil.formatCallingDate(context, new Date(cursor
					.getLong(DATE_COLUMN))));
			if (isSeen) {
				holder.from.setTypeface(Typeface.DEFAULT);
				holder.duration.setTypeface(Typeface.DEFAULT);
				holder.dateTime.setTypeface(Typeface.DEFAULT);
			} else {
				holder.from.setTypeface(Typeface.DEFAULT_BOLD);
				holder.duration.setTypeface(Typeface.DEFAULT_BOLD);
				holder.dateTime.setTypeface(Typeface.DEFAULT_BOLD);
			}


		}

		/**
		 * Cached views of one row, plus the photo loader currently working for it.
		 */
		private static class ViewHolder {
			TextView from;
			TextView duration;
			TextView dateTime;
			ImageView image;
			CheckBox checkbox;
			AsyncContactPhotoLoader asyncContactPhotoLoader;
		}

		/**
		 * Builds a two-layer icon in the background: the contact photo, or the default picture
		 * when there is none, with an arrow drawn on top. The result is cached under the same key
		 * that getFromCache uses.
		 */
		private static class AsyncContactPhotoLoader extends AsyncTask<Void, Void, Drawable> {
			private Context context;
			private ViewHolder holder;
			private long messageContactId;
			private String messageContactLookup;

			public AsyncContactPhotoLoader(Context context, ViewHolder holder,
					long messageContactId, String messageContactLookup) {
				this.context = context;
				this.holder = holder;
				this.messageContactId = messageContactId;
				this.messageContactLookup = messageContactLookup;
			}

			@Override
			protected Drawable doInBackground(Void... args) {

				Resources r = context.getResources();
				DrawableCache cache = DrawableCache.getInstance();

				String key = messageContactLookup + "_" + messageContactId;
				Drawable photo = cache.get(key);

				// A photo is looked up only when a lookup key exists; without a key, or if no
				// photo is found, the default picture is used.
				if (photo == null) {
					if (messageContactLookup != null) {
						photo = ContactHelper.getPhoto(context, messageContactId,
								messageContactLookup);
					}
					Drawable[] layers = new Drawable[2];

					if (photo != null && messageContactLookup != null) {
						layers[0] = photo;
					} else {
						layers[0] = r.getDrawable(R.drawable.ic_contact_picture);
					}


					layers[1] = r.getDrawable(R.drawable.dropdown_ic_arrow_disabled_holo_dark);
					photo = new LayerDrawable(layers);
					cache.put(key, photo);
				}

				return photo;
			}

			public static Drawable getFromCache(String messageContactLookup, long messageContactId){

				DrawableCache cache = DrawableCache.getInstance();

				String key = messageContactLookup + "_" + messageContactId;
				return cache.get(key);
			}

			/**
			 * Writes to the holder it was given; bindViewHolder cancels the task when that holder
			 * is rebound.
			 */
			@Override
			protected void onPostExecute(Drawable result) {
				holder.image.setImageDrawable(result);
			}
		}

	}

	/**
	 * A null box only resets the activity's state. Otherwise the box tag is a cursor position, and
	 * checking stores position to id. With 0 checked rows the activity hears that nothing is
	 * checked; with exactly 1 it gets that row's seen state. For example, after checking rows 2
	 * and 5 and then unchecking 5, keyAt(0) gives 2. With 2 or more checked rows the activity is
	 * not updated.
	 */
	private void checkCheckbox(CheckBox box) {
		if (box != null) {
			int position = (Integer) box.getTag();
			adapter.getCursor().moveToPosition(position);
			int id = adapter.getCursor().getInt(0);
			if (box.isChecked()) {

				checkListArray.append(position, id);
			} else {

				checkListArray.delete(position);
			}

			switch (checkListArray.size()) {

			case 0:
				isFirstCheckedMessageRead = false;
				parentActivity.setItemChecked(false, false);
				break;

			case 1:
				if (!box.isChecked()) {
					position = checkListArray.keyAt(0);
				}
				adapter.getCursor().moveToPosition(position);
				isFirstCheckedMessageRead = adapter.getCursor().getLong(
						SEEN_COLUMN) == 1;

				parentActivity.setItemChecked(true, isFirstCheckedMessageRead);
				break;

			}

		} else if (parentActivity != null) {
			isFirstCheckedMessageRead = false;
			parentActivity.setItemChecked(false, false);
		}

	}

	/**
	 * A linear search through the stored ids; false before the first load creates the array.
	 */
	private boolean isItemChecked(int id) {
		return checkListArray != null && checkListArray.indexOfValue(id) >= 0;
	}

	public boolean hasItemChecked() {
		return checkListArray != null && checkListArray.size() > 0;
	}

	public boolean isFirstCheckedMessageRead() {
		return isFirstCheckedMessageRead;
	}


}
