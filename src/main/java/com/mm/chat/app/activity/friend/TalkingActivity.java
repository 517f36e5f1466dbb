/*
 * A one-to-one chat screen with a single friend. It loads stored messages page by page from
 * MessageService into dataList and draws each one as a left (received) or right (sent) bubble
 * holding text, voice or an image. It also appends messages that arrive by broadcast, and it sends
 * text, voice and image messages through the Hyphenate EMClient before saving them locally and
 * appending them. dataList is the shared state: DataTask inserts older pages at index 0, while
 * SendTask and the receiver append at the end, and each then notifies the adapter. Voice playback
 * goes through one MediaPlayer field, which play() replaces and musicstop() releases.
 */
package com.mm.chat.app.activity.friend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.cjj.MaterialRefreshLayout;
import com.cjj.MaterialRefreshListener;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.mm.chat.app.R;
import com.mm.chat.app.util.SysConstant;
import com.mm.chat.app.activity.common.BaseActivity;
import com.mm.chat.app.entity.MessageInfo;
import com.mm.chat.app.entity.UserInfo;
import com.mm.chat.app.service.MessageService;
import com.mm.chat.app.thread.AsyncTask;
import com.mm.chat.app.util.AsyncLoader;
import com.mm.chat.app.util.StringUtil;
import com.mm.chat.app.util.ToolUtil;
import com.mm.chat.app.view.LoadingView;
import com.mm.chat.app.view.record.AudioRecorder;
import com.mm.chat.app.view.record.RecordButton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TalkingActivity extends BaseActivity {

    /**
     * Backing list for the adapter. Each map is one message with keys such as sendReceive,
     * msgType, msg, recordTime, localUrl, remoteUrl and createDateStr. Older pages are inserted at
     * the front and new messages at the end, so the list stays oldest first.
     */
    List<Map<String, String>> dataList = new ArrayList<>();

    SimpleAdapter adapter;

    ListView listView;

    EditText txtMsg;

    /**
     * Static, so it is shared by all instances of this activity and readable without an instance.
     * It is set from the intent in onCreate and reset to null on every back press.
     */
    public static String friendId = null;
    /**
     * Holds the same intent extra as friendId, but per instance. SendTask addresses messages with
     * this field, so sending still works after the static field has been cleared.
     */
    String friendIdInner = "";
    Button btnSend;
    UserInfo user = null;
    MessageService messageService;
    AsyncLoader loaerTalking;
    AsyncLoader loaderHead;
    View headView;
    LinearLayout contentBottom = null;
    /**
     * Registered in onCreate for "action.friend.message.receive" broadcasts; each broadcast
     * carries one message as JSON in the "json" extra.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String json = intent.getStringExtra("json");
            Map<String, String> map = ToolUtil.jsonToMap(json);
            // The incoming JSON becomes the same map shape that getView reads. createDateStr is
            // added because the rows show that key, not the raw createDate.
            String timeStr = ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
            map.put("createDateStr", timeStr);
            // Appending at dataList.size() keeps the newest message last, and the list then
            // scrolls to it.
            dataList.add(dataList.size(), map);
            adapter.notifyDataSetChanged();
            listView.setSelection(dataList.size() - 1);
        }
    };
    /**
     * play() replaces this player and musicstop() releases it and sets it to null, so it can be
     * null between clips.
     */
    MediaPlayer player = new MediaPlayer();
    String playingDataSource = "";
    RecordButton btnRecord;
    /**
     * Spinner placed over the voice bubble while a clip plays; musicstop() stops it and clears the
     * field.
     */
    LoadingView playLoading = null;
    private MaterialRefreshLayout materialRefreshLayout;
    /**
     * Page number passed to MessageService.findMessage. DataTask increments it before each query,
     * so the first load asks for page 1.
     */
    int index = 0;
    /**
     * Message count for this conversation, read only with page 1. Once dataList holds at least
     * this many entries, the header view is shown.
     */
    int total = 0;
    /**
     * Size of the most recently loaded page, used after an older page is inserted to position the
     * list where the new rows meet the ones already shown.
     */
    int lastIndex;
    String friendName;
    String friendHeadFilePath;
    boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When checkCreate() returns true, onCreate stops here, before any view or field below is
        // set up.
        super.onCreate(savedInstanceState);
        if (checkCreate()) {
            return;
        }
        setContentView(R.layout.friend_talking);
        contentBottom = (LinearLayout) findViewById(R.id.contentBottom);
        // The header is inflated separately and added above the list rows. It starts hidden, and
        // DataTask reveals it once the stored messages are all loaded. Tapping it, like tapping
        // the title bar, collapses the bottom panels.
        headView = getLayoutInflater().inflate(R.layout.friend_talking_header, null);
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBottom();
            }
        });
        findViewById(R.id.contentTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetBottom();
            }
        });
        btnRecord = (RecordButton) findViewById(R.id.btnRecord);
        btnRecord.setAudioRecord(new AudioRecorder());
        // When a recording ends, the recorded file is sent as a voice message with its duration.
        // msg is empty because the file path carries the content.
        btnRecord.setRecordListener(new RecordButton.RecordListener() {
            @Override
            public void recordEnd(int recodeTime) {
                SendTask send = new SendTask("", btnRecord.getFilePath(), "voice");
                send.setRecodeTime(recodeTime);
                send.execute();
            }
        });
        // user must be non-null: the adapter, DataTask and SendTask all dereference it without a
        // check.
        user = getCurrentUser();

        messageService = new MessageService(this);
        // Both friend id fields are read from the same "friendId" extra.
        friendId = getIntent().getStringExtra("friendId");
        friendIdInner = getIntent().getStringExtra("friendId");
        friendName = getIntent().getStringExtra("friendName");

        // Two loaders with different placeholder drawables. loaerTalking is used for image message
        // content and loaderHead for avatars; they also differ in their boolean argument.
        loaerTalking = new AsyncLoader(this, R.drawable.default_image_01, false);
        loaderHead = new AsyncLoader(this, R.drawable.user_head_normal, true);

        btnSend = (Button) findViewById(R.id.btnSend);
        txtMsg = (EditText) findViewById(R.id.txtMsg);

        // Concatenating "" turns a missing friendName into the text "null" instead of passing
        // null.
        setTextView(R.id.txtTitle, friendName + "");

        // The empty from/to arrays mean SimpleAdapter binds nothing itself. It only inflates the
        // row layout, and getView fills every field by hand from dataList.
        adapter = new SimpleAdapter(this, dataList, R.layout.msg_friend_message_list_render, new String[]{},
                new int[]{}) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View view = super.getView(position, convertView, parent);
                final Map<String, String> map = dataList.get(position);
                // Every optional part of the row is hidden first because convertView may be
                // recycled from a row of another kind. Each branch then shows only what its
                // message needs.
                view.findViewById(R.id.contentLeft).setVisibility(View.GONE);
                view.findViewById(R.id.contentRight).setVisibility(View.GONE);
                view.findViewById(R.id.contentVoiceLeft).setVisibility(View.GONE);
                view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
                view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.GONE);
                view.findViewById(R.id.txtVoiceMillsLeft).setVisibility(View.GONE);
                view.findViewById(R.id.txtFriendName).setVisibility(View.GONE);
                ImageView imgLeft = (ImageView) view.findViewById(R.id.imgLeft);
                ImageView imgRight = (ImageView) view.findViewById(R.id.imgRight);
                // Both date views are filled because only one side of the row becomes visible.
                setTextView(R.id.txtCreateDateRight, map.get("createDateStr"), view);
                setTextView(R.id.txtCreateDateLeft, map.get("createDateStr"), view);
                // A missing sendReceive value, or any value other than "send", falls through to
                // the left (received) layout.
                if (map.get("sendReceive") != null && map.get("sendReceive").equals("send")) {
                    view.findViewById(R.id.contentRight).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
                    view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
                    ImageView imgHeadRight = (ImageView) view.findViewById(R.id.imgHeadRight);
                    // Sent rows load the current user's head file id with method showImage.
                    // Received rows load the message's friendId with method showUserHead.
                    loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showImage&scale=1&id=" + user.getHeadFile(), imgHeadRight);
                    // msgType is read without a null check, so every map must carry it. A value
                    // other than normal, voice or image leaves only the date and avatar visible.
                    if (map.get("msgType").equals("normal")) {
                        view.findViewById(R.id.txtMsgRight).setVisibility(View.VISIBLE);
                        imgRight.setVisibility(View.GONE);
                        ToolUtil.showSimleText(TalkingActivity.this, map.get("msg"), (TextView) view.findViewById(R.id.txtMsgRight));
                    } else if (map.get("msgType").equals("voice")) {
                        view.findViewById(R.id.contentVoiceRight).setVisibility(View.VISIBLE);
                        imgRight.setVisibility(View.GONE);
                        // recordTime is shown followed by two quote marks, and ToolUtil.countSpace
                        // fills txtVoiceSplaceRight with text derived from the same value.
                        setTextView(R.id.txtVoiceMillsRight, map.get("recordTime") + "''", view);
                        setTextView(R.id.txtVoiceSplaceRight, ToolUtil.countSpace(map.get("recordTime")), view);
                        view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
                        view.findViewById(R.id.contentVoiceRight).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.contentVoiceRight).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener captures this row's map, so a tap plays this
                                // message. Child 1 of the right voice bubble gets the loading
                                // indicator, whereas the left bubble uses child 0.
                                play(map.get("localUrl"), map.get("remoteUrl"), ((LinearLayout) v).getChildAt(1));
                            }
                        });
                    } else if (map.get("msgType").equals("image")) {
                        view.findViewById(R.id.contentVoiceRight).setVisibility(View.GONE);
                        view.findViewById(R.id.txtVoiceMillsRight).setVisibility(View.GONE);
                        view.findViewById(R.id.txtMsgRight).setVisibility(View.GONE);
                        imgRight.setVisibility(View.VISIBLE);
                        // Image rows always show the local file; remoteUrl is not read for images.
                        loaerTalking.displayImageWithFile(map.get("localUrl"), imgRight);
                    }
                } else {
                    view.findViewById(R.id.contentLeft).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.contentVoiceLeft).setVisibility(View.GONE);
                    view.findViewById(R.id.txtMsgLeft).setVisibility(View.GONE);
                    ImageView imgHeadLeft = (ImageView) view.findViewById(R.id.imgHeadLeft);
                    loaderHead.displayImage(SysConstant.serverUrl + "fileInfo.do?method=showUserHead&scale=1&id=" + map.get("friendId"), imgHeadLeft);
                    if (map.get("msgType").equals("normal")) {
                        imgLeft.setVisibility(View.GONE);
                        view.findViewById(R.id.txtMsgLeft).setVisibility(View.VISIBLE);
                        ToolUtil.showSimleText(TalkingActivity.this, map.get("msg"), (TextView) view.findViewById(R.id.txtMsgLeft));
                    } else if (map.get("msgType").equals("voice")) {
                        imgLeft.setVisibility(View.GONE);
                        view.findViewById(R.id.contentVoiceLeft).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.txtVoiceMillsLeft).setVisibility(View.VISIBLE);
                        setTextView(R.id.txtVoiceMillsLeft, map.get("recordTime") + "''", view);
                        setTextView(R.id.txtVoiceSplaceLeft, ToolUtil.countSpace(map.get("recordTime")), view);
                        view.findViewById(R.id.contentVoiceLeft).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.txtMsgLeft).setVisibility(View.GONE);
                        view.findViewById(R.id.contentVoiceLeft).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                play(map.get("localUrl"), map.get("remoteUrl"), ((LinearLayout) v).getChildAt(0));
                            }
                        });
                    } else if (map.get("msgType").equals("image")) {
                        imgLeft.setVisibility(View.VISIBLE);
                        loaerTalking.displayImageWithFile(map.get("localUrl"), imgLeft);
                    }
                }
                // Tapping either bubble area only collapses the bottom panels.
                view.findViewById(R.id.contentLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetBottom();
                    }
                });
                view.findViewById(R.id.contentRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        resetBottom();
                    }
                });
                return view;
            }
        };
        materialRefreshLayout = (MaterialRefreshLayout) findViewById(R.id.materialRefreshLayout);
        // Pull-to-refresh loads the next older page, because each DataTask advances index.
        materialRefreshLayout.setMaterialRefreshListener(new MaterialRefreshListener() {
            @Override
            public void onRefresh(MaterialRefreshLayout materialRefreshLayout) {
                DataTask task = new DataTask();
                task.execute();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        // The header occupies list position 0, so position n shows dataList entry n-1; the
        // setSelection calls in DataTask depend on this offset.
        listView.addHeaderView(headView);
        listView.setAdapter(adapter);
        headView.setVisibility(View.GONE);

        // Initial load: page 1, which also reads the total count.
        DataTask task = new DataTask();
        task.execute();
        IntentFilter filter = new IntentFilter("action.friend.message.receive");
        ToolUtil.registerAppReceiver(this, receiver, filter);
        // Touching the refresh layout hides the keyboard and the more panel. Returning false lets
        // the touch continue, so scrolling and pull-to-refresh still work.
        materialRefreshLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                clickWindow(v);
                return false;
            }
        });
        // Returning false here too keeps list scrolling working while the panels collapse.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                resetBottom();
                return false;
            }
        });
    }

    public void takePhoto(View v) {
        showPic("take");
    }

    public void selectPhoto(View v) {
        showPic("select");
    }

    @Override
    public void onSetSelectImage(String path, String uploadPath) {
        SendTask send = new SendTask("图片", path, "image");
        send.setUploadPath(uploadPath);
        showWaitTranslate("正在发送...", send);
        send.execute();
    }

    private void play(String localPath, String remotePath, View view) {
        try {
            // Stopping any current clip first means only one clip plays at a time, and the earlier
            // spinner is cleared.
            musicstop();
            playLoading = new LoadingView(this, view);
            playLoading.start();
            player = new MediaPlayer();
            // Both the completion and error listeners release the player through musicstop, so a
            // finished or failed clip leaves player null.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    musicstop();
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    musicstop();
                    return false;
                }
            });
            // A local file is prepared synchronously and started at once. Otherwise the remote URL
            // is streamed with prepareAsync and starts in onPrepared. A null localPath makes new
            // File throw, and the catch stops playback.
            File file = new File(localPath);
            if (file.exists()) {
                player.setDataSource(localPath);
                player.prepare();
                player.start();
            } else {
                player.setDataSource(remotePath);
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mp.start();
                    }
                });
                player.prepareAsync();
            }
        } catch (Exception e) {
            e.printStackTrace();
            musicstop();
        }
    }

    /**
     * Can be called repeatedly: both fields are nulled after cleanup, so a second call does
     * nothing. stop() sits in its own try because MediaPlayer throws IllegalStateException when
     * stopped in states such as idle or error, and release() must still run.
     */
    private void musicstop() {
        try {
            if (playLoading != null) {
                playLoading.stop();
                playLoading = null;
            }
            if (player != null) {
                try {
                    player.stop();
                } catch (IllegalStateException e) {
                }
                player.release();
                player = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The receiver may already have been unregistered in onBackPressed. Unregistering
            // twice throws IllegalArgumentException, which is ignored here.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
        }
        // The same release as in musicstop, minus the loading indicator.
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
            }
            player.release();
            player = null;
        }
    }

    public void send(View v) {
        EditText txtContent = (EditText) findViewById(R.id.txtMsg);
        // Input judged empty by StringUtil.stringNotNull shows a tip and sends nothing.
        if (!StringUtil.stringNotNull(txtContent.getText().toString())) {
            showTip("请输入消息内容");
            return;
        }
        SendTask send = new SendTask(txtContent.getText().toString(), "", "normal");
        // The button stays unclickable and grey until SendTask.onPostExecute restores it, so the
        // same text cannot be sent again while a send is running.
        btnSend.setClickable(false);
        btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gray_normal));
        send.execute();
    }

    public void changeVoice(View view) {
        // Voice mode is offered only when the CityPXB folder on external storage is writable;
        // canWrite() also returns false when the folder does not exist.
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "CityPXB");
        if (!file.canWrite()) {
            showTip("文件读写权限不足，无法发送语音");
            return;
        }
        Button btn = (Button) view;
        // Switches between typing and recording, and the button background shows the mode it will
        // switch back to.
        if (txtMsg.getVisibility() == View.VISIBLE) {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_ease_chatting_setmode_keyboard));
            txtMsg.setVisibility(View.GONE);
            btnRecord.setVisibility(View.VISIBLE);
        } else {
            btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_ease_chatting_setmode_voice));
            txtMsg.setVisibility(View.VISIBLE);
            btnRecord.setVisibility(View.GONE);
        }
    }

    public void showBottom(View v) {
        // The emoji panel and the more panel are never left open together: opening one hides the
        // other.
        LinearLayout contentSmile = (LinearLayout) findViewById(R.id.contentSmile);
        contentSmile.setVisibility(View.GONE);
        ImageView img = (ImageView) findViewById(R.id.imgMore);
        if (contentBottom.getVisibility() == View.GONE) {
            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_close));
            contentBottom.setVisibility(View.VISIBLE);
        } else {
            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_jia_gray));
            contentBottom.setVisibility(View.GONE);
        }
    }

    public void showSmile(View v) {
        ImageView img = (ImageView) findViewById(R.id.imgMore);
        img.setImageDrawable(getResources().getDrawable(R.drawable.icon_jia_gray));
        contentBottom.setVisibility(View.GONE);
        LinearLayout contentSmile = (LinearLayout) findViewById(R.id.contentSmile);
        if (contentSmile.getVisibility() == View.GONE) {
            contentSmile.setVisibility(View.VISIBLE);
        } else {
            contentSmile.setVisibility(View.GONE);
        }
    }

    public void addSmile(View v) {
        // The view tag names both the drawable (R.drawable field "ee_" plus the tag, found by
        // reflection) and the text returned by ToolUtil.getSmile. That text is appended to the
        // input with the picture spanned over it. Any failure, such as a missing field, appends
        // nothing.
        try {
            // The emoji drawable is looked up by name from the view's tag
            int id = Integer.parseInt(R.drawable.class.getDeclaredField("ee_" + v.getTag().toString()).get(null).toString());
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), id);
            ImageSpan imageSpan = new ImageSpan(this, bitmap);
            String smile = ToolUtil.getSmile(v.getTag().toString());
            SpannableString spannableString = new SpannableString(smile);
            // The span covers the whole inserted text, from 0 to its length, and
            // EXCLUSIVE_EXCLUSIVE keeps text typed next to it outside the span.
            spannableString.setSpan(imageSpan, 0, smile.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            txtMsg.append(spannableString);
        } catch (Exception e) {
        }
    }

    public void clickWindow(View view) {
        hideInput(txtMsg);
        if (contentBottom.getVisibility() == View.VISIBLE) {
            ImageView img = (ImageView) findViewById(R.id.imgMore);
            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_jia_gray));
            contentBottom.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // friendId is cleared on every back press, including one that only closes a panel.
        friendId = null;
        // A back press first closes any open panel. Only when neither panel was open does the
        // activity unregister its receiver and leave.
        boolean flag = resetBottom();
        if (!flag) {
            unregisterReceiver(receiver);
            super.onBackPressed();
        }
    }

    /**
     * Returns true when it hid the more panel, the emoji panel or both; onBackPressed uses this to
     * decide whether to leave.
     */
    private boolean resetBottom() {
        boolean flag = false;
        ImageView img = (ImageView) findViewById(R.id.imgMore);
        if (findViewById(R.id.contentBottom).getVisibility() == View.VISIBLE) {
            flag = true;
            img.setImageDrawable(getResources().getDrawable(R.drawable.icon_jia_gray));
            findViewById(R.id.contentBottom).setVisibility(View.GONE);
        }
        if (findViewById(R.id.contentSmile).getVisibility() == View.VISIBLE) {
            flag = true;
            findViewById(R.id.contentSmile).setVisibility(View.GONE);
        }
        return flag;
    }

    /**
     * Loads one page of stored messages. doInBackground writes the page size and total to activity
     * fields, and onPostExecute inserts the rows and positions the list.
     */
    class DataTask extends AsyncTask {
        List<Map<String, String>> loaded = new ArrayList<>();

        public String doInBackground(String[] params) {
            try {
                isLoading = true;
                // index is advanced before the query, so the first run asks for page 1. A failed
                // query still moves it on.
                index++;
                List<Map<String, String>> ms = new ArrayList<>();
                ms = messageService.findMessage("" + user.getId(), friendId, index);
                // The total is counted only with page 1; later pages sleep for 1500 ms before
                // returning instead.
                if (index == 1) {
                    total = messageService.countFindMessage(user.getId() + "", friendId);
                } else {
                    Thread.sleep(1500);
                }

                for (Map<String, String> map : ms) {
                    String timeStr = ToolUtil.timeToStr(map.get("createDate"), "yyyy-MM-dd HH:mm:ss");
                    map.put("createDateStr", timeStr);
                }
                // For example, a page of 20 rows sets lastIndex to 20 for the positioning step in
                // onPostExecute.
                lastIndex = ms.size();
                loaded = ms;
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            isLoading = false;
            materialRefreshLayout.finishRefresh();
            if (result.equals("success")) {
                // Older pages go in at index 0 to keep oldest-first order. For example, with 20
                // messages shown and 20 more loaded, the earlier ones move to indices 20–39.
                dataList.addAll(0, loaded);
                if (dataList.size() == 0) {
                    System.out.println("没有找打好友消息");
                } else {
                    adapter.notifyDataSetChanged();
                }
                // After page 1 the list jumps to the newest message. For older pages the selection
                // is posted through a Handler 200 ms later.
                if (index == 1) {
                    listView.setSelection(dataList.size() - 1);
                } else {
                    new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            // With the header at position 0, position lastIndex is the last row of
                            // the page just inserted; for a page of 20 that is dataList entry 19.
                            listView.setSelection(lastIndex);
                        }
                    }.sendEmptyMessageDelayed(0, 200);
                }
                // For example, with a total of 45 and pages of 20, the header appears after the
                // third load (20, 40, 45). Live messages also count toward dataList's size.
                if (dataList.size() >= total) {
                    headView.setVisibility(View.VISIBLE);
                }
            } else if (result.equals("error")) {
                showTip("加载好友私信列表失败！");
            } else {
                showTip(result);
            }
        }
    }

    /**
     * Sends one message of type normal, voice or image. The constructor and setters must be called
     * before execute, because doInBackground reads these fields.
     */
    class SendTask extends AsyncTask {
        String msg = "";
        String path = "";
        String type = "";
        String uploadPath = "";
        MessageInfo m = new MessageInfo();
        int recodeTime = 0;

        public SendTask(String msg, String path, String type) {
            this.msg = msg;
            this.path = path;
            this.type = type;
        }

        public void setUploadPath(String uploadPath) {
            this.uploadPath = uploadPath;
        }

        public void setRecodeTime(int recodeTime) {
            this.recodeTime = recodeTime;
        }

        public String doInBackground(String[] params) {
            try {
                EMMessage message = null;
                // message stays null for any other type; setAttribute then throws, and the catch
                // returns "error".
                if (type.equals("normal")) {
                    message = EMMessage.createTxtSendMessage(msg, friendIdInner);
                } else if (type.equals("voice")) {
                    message = EMMessage.createVoiceSendMessage(path, recodeTime, friendIdInner);
                } else if (type.equals("image")) {
                    // Image messages send uploadPath, while path is what gets saved locally as
                    // localUrl.
                    message = EMMessage.createImageSendMessage(uploadPath, true, friendIdInner);
                }
                message.setAttribute("userTrueName", user.getUserName());
                // The status callback only logs. The success shown to the user depends only on
                // sendMessage and saveMessage not throwing, not on delivery.
                message.setMessageStatusCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        Log.i("talk", msg + "，消息发送成功");
                    }

                    @Override
                    public void onProgress(int i, String s) {
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e("talk", s);
                    }
                });
                EMClient.getInstance().chatManager().sendMessage(message);

                m.setCreateDate(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"));
                m.setRecordTime(recodeTime + "");
                m.setLocalUrl(path);
                m.setUserId("" + user.getId());
                m.setFriendId(friendIdInner);
                m.setFriendName(friendName);
                m.setIsRead(1);
                m.setMsg(msg);
                m.setMsgType(type);
                m.setSendReceive("send");
                // m is replaced by what saveMessage returns, and onPostExecute turns that object
                // into the map appended to the list.
                m = messageService.saveMessage(m);
                return "success";
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }
        }

        protected void onPostExecute(String result) {
            // Hiding the wait dialog and re-enabling the button happen for every result and every
            // message type.
            hideWait();
            btnSend.setClickable(true);
            btnSend.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_blue_normal));
            if (result.equals("success")) {
                // createDateStr is built from the current time, formatted and re-read with the
                // same pattern, rather than from the stored createDate.
                String timeStr = ToolUtil.timeToStr(ToolUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss"),
                        "yyyy-MM-dd HH:mm:ss");
                Map<String, String> map = m.toMap();
                map.put("createDateStr", timeStr);
                dataList.add(dataList.size(), map);
                adapter.notifyDataSetChanged();
                listView.setSelection(dataList.size() - 1);
                // The input is cleared only on success, so failed text stays for another try.
                txtMsg.setText("");
            } else if (result.equals("error")) {
                showTip("消息发送失败！");
            } else {
                showTip(result);
            }
        }
    }

}
