/*
 * Lists stored calls with checkboxes and swipe actions, and lets the user drop them, blacklist
 * their numbers, or send them to Inbox.createInbox, optionally whitelisting them first. Started
 * with a "command" extra, it acts on a single call id and finishes. reload runs
 * PhonecallTable.loadList on an AsyncTask, then ReloadHandler rebuilds the adapters on the UI
 * thread, and each user action ends with a reload. Server replies come back through two listeners.
 * A successful create either deletes the row or stores the returned inbox id. A successful
 * duration update deletes the row and moves on to the next call returned by
 * getCallWithDurationInbox.
 */
package com.elromex.dkoperator;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elromex.rest.JsonPostRequestResultListener;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import java.util.ArrayList;

public class PhonecallHistoryActivity extends BaseActivity implements SwipeActionAdapter.SwipeActionListener {

    protected static final String TAG = "PhonecallHistoryAct";

    protected ListView listViewWithCheckbox;
    /**
     * Replaced by each completed reload, so the button listeners and onSwipe always index the most
     * recently loaded list.
     */
    protected ArrayList<PhonecallItem> initItemList = new ArrayList<PhonecallItem>();
    protected PhonecallHistoryAdapter listViewDataAdapter;
    protected CheckBox selectAllCheckbox;
    protected CheckBox selectNoneCheckbox;
    protected SwipeActionAdapter adapter;
    /**
     * Set to this in onCreate so that the anonymous listeners and AsyncTasks can pass the activity
     * as a Context.
     */
    protected BaseActivity ctx;
    /**
     * The activity itself, handed to each new SwipeActionAdapter in ReloadHandler.
     */
    protected SwipeActionAdapter.SwipeActionListener sal;


    protected AdapterView.OnItemClickListener onClickListenerSeleziona =
            new AdapterView.OnItemClickListener()  {

        // The item and its row checkbox are flipped together so that the model and the view agree.
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)  {

            PhonecallItem phonecall = (PhonecallItem)adapterView.getAdapter().getItem(position);


            CheckBox checkbox = view.findViewById(R.id.list_view_item_checkbox);

            if (phonecall.isChecked())  {
                checkbox.setChecked(false);
                phonecall.setChecked(false);
            }
            else {
                checkbox.setChecked(true);
                phonecall.setChecked(true);
            }

        }
    };

    protected View.OnClickListener onClickListenerIgnora =
            new View.OnClickListener()   {
                @Override
                public void onClick(View v) {
                    // Every checked call's row is deleted, and the list is reloaded once after the
                    // loop.
                    for (int i = 0; i < initItemList.size(); i++)   {
                        PhonecallItem phonecall = initItemList.get(i);

                        if (phonecall.isChecked()) {
                            //ignora
                            new PhonecallTable(ctx).deleteRow(phonecall.getId());
                        }
                    }

                    reload();

                }
            };

    /**
     * Saves each checked non-empty number to the black list, deleting any earlier entry for
     * it first so the number is never stored twice. Then every stored call from that number is
     * removed.
     */
    protected View.OnClickListener onClickListenerIgnoraSempre =
            new View.OnClickListener()   {
                @Override
                public void onClick(View v) {
                    // One try wraps the whole loop, so an exception stops the remaining items, but
                    // reload still runs.
                    try {
                        for (int i = 0; i < initItemList.size(); i++) {
                            PhonecallItem phonecall = initItemList.get(i);

                            if (phonecall.isChecked()) {
                                //ignora
                                String phoneNumber = phonecall.getPhoneNumber();
                                if (!"".equals(phoneNumber)) {
                                    //cancella dalla blacklist e aggiunge
                                    BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
                                    blackWhiteListTable.delete(phoneNumber);
                                    blackWhiteListTable.createInsert(phoneNumber, phonecall.getContactDisplayName(), BlackWhiteListTable.TYPE_BLACK);
                                }

                                // This also runs for an empty number, which was skipped for the
                                // black list above.
                                new PhonecallTable(ctx).deleteNumber(phonecall.getPhoneNumber());
                            }
                        }
                    }
                    catch(Exception e)  {
                        Log.e(TAG, "Exception: " + e.getMessage());
                    }

                    reload();


                }
            };

    protected View.OnClickListener onClickListenerCrea =
            new View.OnClickListener()   {
                @Override
                public void onClick(View v) {
                    // Each checked call is loaded in full by id and sent with the shared result
                    // listener; an exception for one call is swallowed so the loop moves on to the
                    // others.
                    for (int i = 0; i < initItemList.size(); i++)   {
                        PhonecallItem phonecall = initItemList.get(i);

                        if (phonecall.isChecked()) {
                            Phonecall pc = new PhonecallTable(ctx).getCallFromId(phonecall.getId());

                            try {
                                new Inbox().createInbox(ctx, pc, onJsonPostRequestResultListener);
                            }
                            catch(Exception e)  {

                            }

                        }
                    }

                    // This reload runs before any server reply arrives; on success the result
                    // listener reloads again.
                    reload();

                }
            };


    /**
     * Same as onClickListenerCrea, but first saves the number to the white list, replacing
     * any earlier entry.
     */
    protected View.OnClickListener onClickListenerCreaSempre =
            new View.OnClickListener()   {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < initItemList.size(); i++)   {
                        PhonecallItem phonecall = initItemList.get(i);

                        if (phonecall.isChecked()) {

                            String phoneNumber = phonecall.getPhoneNumber();
                            if (!"".equals(phoneNumber)) {
                                //cancella dalla blacklist e aggiunge
                                BlackWhiteListTable blackWhiteListTable = new BlackWhiteListTable(ctx);
                                blackWhiteListTable.delete(phoneNumber);
                                blackWhiteListTable.createInsert(phoneNumber, phonecall.getContactDisplayName(), BlackWhiteListTable.TYPE_WHITE);
                            }

                            // Runs after the white list update, so the number is listed even if
                            // the inbox request below fails.
                            Phonecall pc = new PhonecallTable(ctx).getCallFromId(phonecall.getId());

                            try {
                                new Inbox().createInbox(ctx, pc, onJsonPostRequestResultListener);
                            }
                            catch(Exception e)  {

                            }

                        }
                    }

                    reload();

                }
            };

    protected JsonPostRequestResultListener onJsonPostRequestResultListener = new JsonPostRequestResultListener()    {

        // param1 is the Phonecall that was passed to createInbox, and "0" in retMessage is the
        // success code; on success retData must parse as an integer inbox id, otherwise parseInt
        // throws NumberFormatException.
        public void onJsonPostRequestResult(BaseActivity ba, Object param1, String retMessage, String retData) {

            Phonecall pc = (Phonecall)param1;

            if (retMessage.equals("0")) {
                    //cancello record in db
                int idInbox = Integer.parseInt(retData);
                PhonecallTable pt = new PhonecallTable(ba);
                // A call with a duration above 0 is deleted outright; a call with duration 0 keeps
                // its row, with the inbox id stored in it.
                if (pc.getDuration() > 0) {
                    pt.deleteRow(pc.getId());
                }
                else {
                    pt.updateInboxId(pc.getId(), idInbox);
                }

                reload();

            } else {
                // Any other retMessage shows an error dialog with the message and the data joined
                // by a space.
                AlertDialog alertDialog = new AlertDialog.Builder(PhonecallHistoryActivity.this).create();
                alertDialog.setTitle(ba.getString(R.string.title_dialog_error));
                alertDialog.setMessage(retMessage + " " + retData);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }

        }
    };

    protected JsonPostRequestResultListener onJsonPostRequestResultListenerUpdateDuration = new JsonPostRequestResultListener()    {

        // Each success deletes the row and sends the next call from getCallWithDurationInbox, so
        // the updates run one request at a time until that returns null. A failure stops the chain
        // without any message.
        public void onJsonPostRequestResult(BaseActivity ba, Object param1, String retMessage, String retData) {

            Phonecall pc = (Phonecall)param1;

            if ("0".equals(retMessage)) {
                //cancello record in db

                PhonecallTable pt = new PhonecallTable(ba);
                pt.deleteRow(pc.getId());

                Phonecall newPhonecall = pt.getCallWithDurationInbox();

                if (newPhonecall != null) {
                    //fare upate ancora
                    PhonecallHistoryActivity.this.updateDuration(newPhonecall.getId(), (int) newPhonecall.getDuration());
                }

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ctx = this;
        sal = this;

        setContentView(R.layout.activity_phonecallhistory);


        // The light flavor shows only the notice and returns; everything below needs produzione.
        if (BuildConfig.FLAVOR.equals("light")) {
            TextView lightView1 = findViewById(R.id.lightVersion1);
            lightView1.setVisibility(View.VISIBLE);

            listViewWithCheckbox = findViewById(R.id.list_view_with_checkbox);
            listViewWithCheckbox.setVisibility(View.GONE);
            return;
        }

        // "crea" and "ignora" call finish but do not return, so the setup below still runs;
        // "updateDuration" returns at once and skips it.
        Bundle extras = getIntent().getExtras();
		if(extras !=null)
		{
			String command = extras.getString("command");
			// Bundle.getInt returns 0 when "id" is missing.
			int phonecallId = extras.getInt("id");

			if(command.equals("crea")){
                creaInbox(phonecallId);
				finish();
			}

			if(command.equals("ignora")){
                ignoraCall(phonecallId);
				finish();
			}

			if(command.equals("updateDuration")){
                // A missing "duration" extra also reads as 0.
                updateDuration(phonecallId, extras.getInt("duration"));
                finish();
                return;
            }


		}

        Button buttonCancel = findViewById(R.id.buttoncancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        listViewWithCheckbox = findViewById(R.id.list_view_with_checkbox);

        listViewWithCheckbox.setOnItemClickListener(onClickListenerSeleziona);

        Button button = findViewById(R.id.crea_inbox);

        button.setOnClickListener(onClickListenerCrea);


        button = findViewById(R.id.crea_sempre);

        button.setOnClickListener(onClickListenerCreaSempre);

        button = findViewById(R.id.ignora);

        button.setOnClickListener(this.onClickListenerIgnora);

        button = findViewById(R.id.ignora_sempre);

        button.setOnClickListener(this.onClickListenerIgnoraSempre);


        selectAllCheckbox = findViewById(R.id.checkBoxAll);
        selectNoneCheckbox = findViewById(R.id.checkBoxNone);

        ProgressBar pb = findViewById(R.id.id_progress);
        // Stays visible until ReloadHandler or a failed reload hides it.
        pb.setVisibility(View.VISIBLE);

        // Gives listViewDataAdapter a value before the first reload finishes; ReloadHandler
        // replaces it with one built over the loaded list.
        listViewDataAdapter = new PhonecallHistoryAdapter(getApplicationContext(), initItemList);

        listViewDataAdapter.notifyDataSetChanged();

        reload();
    }

    private void reload()   {

        // Each call starts a new task, so reloads that overlap each replace initItemList in the
        // order they finish.
        new AsyncTaskReload().execute();

    }

    protected void hideProgress()   {
        ProgressBar pb = findViewById(R.id.id_progress);
        pb.setVisibility(View.GONE);
    }

    protected void showProgress()   {
        ProgressBar pb = findViewById(R.id.id_progress);
        pb.setVisibility(View.VISIBLE);
    }

    // Async task that reloads the call list
    private class AsyncTaskReload extends AsyncTask<Void, Void, Boolean> {

        protected void onPreExecute() {
            showProgress();
        }

        /**
         * On an exception the previous initItemList is kept and false is returned, which makes
         * ReloadHandler just hide the progress bar.
         */
        protected Boolean doInBackground(Void... args) {
            boolean res;
            try {
                PhonecallTable pt = new PhonecallTable(ctx);
                initItemList = pt.loadList();
                res = true;
            }
            catch(Exception e)  {
                Log.d(TAG, "Exception: " + e.getMessage());
                res = false;
            }

            return res;
        }

        protected void onPostExecute(Boolean res) {
            // The result travels as the string "true" or "false" in msg.obj, which ReloadHandler
            // compares against "false".
            Message msg = Message.obtain();

            if (res) {
                msg.obj = "true";
            } else {
                msg.obj = "false";
            }
            // onPostExecute runs on the UI thread, so the Handler created here binds to that
            // thread's looper and handleMessage runs there too.
            new ReloadHandler().sendMessage(msg);
        }
    }

    /**
     * Hides the list and shows progress while every loaded item is marked checked, then shows the
     * list again.
     */
    private class AsyncTaskSelectAll extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            listViewWithCheckbox.setVisibility(View.INVISIBLE);
            selectAllCheckbox.setChecked(true);
            showProgress();
        }

        protected Boolean doInBackground(Void... args) {
            for (int i = 0; i < initItemList.size(); i++) {
                initItemList.get(i).setChecked(true);
            }

            listViewDataAdapter.notifyDataSetChanged();

            return true;
        }

        protected void onPostExecute(Boolean res) {
            hideProgress();

            listViewWithCheckbox.setVisibility(View.VISIBLE);

        }
    }


    public class ReloadHandler extends Handler {
        /**
         * Builds a fresh PhonecallHistoryAdapter over the new list and wraps it in a
         * SwipeActionAdapter wired to this list and listener.
         */
        public synchronized void handleMessage(Message msg) {

            if ("false".equals(msg.obj)) {
                hideProgress();
                return;
            }


            listViewDataAdapter = new PhonecallHistoryAdapter(getApplicationContext(), initItemList);

            listViewDataAdapter.notifyDataSetChanged();

            //animations
            adapter = new SwipeActionAdapter(listViewDataAdapter);

            adapter.setSwipeActionListener(sal)
                    .setDimBackgrounds(true)
                    .setListView(listViewWithCheckbox)
                    .setFixedBackgrounds(true);

            listViewWithCheckbox.setAdapter(listViewDataAdapter);


            // The list ends up showing the swipe wrapper, which is built around
            // listViewDataAdapter.
            listViewWithCheckbox.setAdapter(adapter);


            // Registers one background row layout for each of the four swipe directions.
            adapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.row_bg_left_far)
                    .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_bg_left)
                    .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.row_bg_right_far)
                    .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_bg_right);


            hideProgress();
        }
    }
    public void onClickSelectAll(View v) {
        new AsyncTaskSelectAll().execute();
    }

    /**
     * The same as AsyncTaskSelectAll, but it clears every item's check state.
     */
    private class AsyncTaskSelectNone extends AsyncTask<Void, Void, Boolean> {
        protected void onPreExecute() {
            listViewWithCheckbox.setVisibility(View.INVISIBLE);
            selectNoneCheckbox.setChecked(false);
            showProgress();
        }

        protected Boolean doInBackground(Void... args) {
            for (int i = 0; i < initItemList.size(); i++) {
                initItemList.get(i).setChecked(false);
            }

            listViewDataAdapter.notifyDataSetChanged();

            return true;
        }

        protected void onPostExecute(Boolean res) {
            hideProgress();

            listViewWithCheckbox.setVisibility(View.VISIBLE);

        }
    }

    public void onClickSelectNone(View v) {
        new AsyncTaskSelectNone().execute();
    }

    @Override
    public boolean hasActions(int position, SwipeDirection direction) {
        if(direction.isLeft()) return true;
        if(direction.isRight()) return true;
        return false;
    }

    @Override
    public boolean shouldDismiss(int position, SwipeDirection direction) {
        // Only a normal left swipe removes the row from view; the far swipes act through onSwipe.
        return direction == SwipeDirection.DIRECTION_NORMAL_LEFT;
    }

    @Override
    public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
        try {
            // Positions index initItemList directly. A far left swipe deletes the call and
            // reloads, a far right swipe sends it to the inbox, and normal swipes do nothing. An
            // exception stops the remaining swipes in the batch.
            for (int i = 0; i < positionList.length; i++) {
                SwipeDirection direction = directionList[i];
                int position = positionList[i];
                String dir = "";
                PhonecallItem phonecallItem = initItemList.get(position);

                switch (direction) {
                    case DIRECTION_FAR_LEFT:
                        dir = "Far left";
                        ignoraCall(phonecallItem.getId());

                        reload();

                        break;
                    case DIRECTION_NORMAL_LEFT:
                        dir = "Left";
                        //Nessun impatto
                        break;
                    case DIRECTION_FAR_RIGHT:
                        dir = "Far right";
                        creaInbox(phonecallItem.getId());
                        break;
                    case DIRECTION_NORMAL_RIGHT:
                        dir = "Right";
                        //nessun impatto
                        break;
                }

                Log.e(TAG, dir + " swipe Action triggered on " + adapter.getItem(position));
                adapter.notifyDataSetChanged();
            }
        }
        catch(Exception e)  {
            Log.e(TAG, e.getMessage());
        }
    }

    protected void creaInbox(int phonecallId)  {
        PhonecallTable pt = new PhonecallTable(ctx);
        Phonecall pc = pt.getCallFromId(phonecallId);
        try {
            // The reply goes to onJsonPostRequestResultListener, which reloads the list on
            // success.
            new Inbox().createInbox(ctx, pc, onJsonPostRequestResultListener);
        }
        catch(Exception e)  {
            Log.e(TAG, e.getMessage());
        }

    }

    protected void ignoraCall(int phonecallId)  {
        PhonecallTable pt = new PhonecallTable(ctx);
        pt.deleteRow(phonecallId);
    }

    protected void updateDuration(int phonecallId, int duration)  {
        PhonecallTable pt = new PhonecallTable(ctx);
        Phonecall pc = pt.getCallFromId(phonecallId);
        try {
            // Sends the stored call as loaded by id, and the reply goes to
            // onJsonPostRequestResultListenerUpdateDuration, which continues with the next pending
            // call.
            new Inbox().updateInboxDuration(ctx, pc, onJsonPostRequestResultListenerUpdateDuration);
        }
        catch(Exception e)  {

        }
    }


}
