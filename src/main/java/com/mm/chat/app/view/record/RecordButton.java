/*
 * A hold-to-talk button that drives a RecordImp through its touch events. On press it shows a
 * reusable dialog, takes the file path from ready(), starts recording and launches a worker
 * thread. Every 100 ms the worker adds 0.1 s to recodeTime and samples the amplitude, posting to
 * recordHandler so the dialog image changes on the thread that built the button. Sliding up marks
 * the take as canceled. On release or gesture cancel the recorder is stopped, and the file is
 * deleted if the take was canceled or shorter than MIN_RECORD_TIME; otherwise RecordListener
 * receives the whole seconds. The volatile fields hold the state shared between the worker and the
 * UI thread.
 */
package com.mm.chat.app.view.record;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mm.chat.app.R;

/**
 * 录音按钮
 */
public class RecordButton extends Button {
    private static final int RECORD_ON = 1; // 正录音标志

    private static final int RECORD_OFF = 0;

    /**
     * Compared against recodeTime on release; a take that has not reached 1.0 s, about ten worker
     * ticks, is discarded.
     */
    private static final int MIN_RECORD_TIME = 1; // 最短录制时间，单位秒

    private Dialog mRecordDialog; // 录制dialog

    private RecordImp mAudioRecorder; // 录制类

    private RecordListener listener; // 录制完成回调

    /**
     * Set from ready() on each press and kept after the take ends, so getFilePath returns the last
     * path.
     */
    String filePath = "";

    private Thread mRecordThread; // 录制线程

    private volatile int recordState = RECORD_OFF; // 当前录制状态

    private Context mContext; // 上下文

    private volatile float recodeTime = (float) 0.0; // 录音时长

    private volatile double voiceValue = 0.0; // 音量

    private volatile boolean isCanceled = false; // 是否取消

    /**
     * Loops until recordState leaves RECORD_ON. The interrupt on release only cuts the current 100
     * ms sleep short; the state check then ends the loop.
     */
    private Runnable recordThread = new Runnable() { // 录制音量的线程

        public void run() {
            recodeTime = 0.0f;
            while (recordState == RECORD_ON) {
                try {
                    Thread.sleep(100); // 100ms
                    recodeTime += 0.1; // 更新时钟
                    // While the take is marked canceled the amplitude is not read, so the dialog
                    // keeps the cancel image.
                    if (!isCanceled) {
                        voiceValue = mAudioRecorder.getAmplitude();// 获取当前录音音量值
                        // 发消息更新图片
                        recordHandler.sendEmptyMessage(1);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler recordHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            setDialogImage();
        }
    };

    private float downY; // 按下的Y坐标

    private ImageView dialogImg; // 录制dialog的图片

    private TextView dialogTextView; // 录制dialog的文本框

    /**
     * 构建
     * 
     * @param context
     */
    public RecordButton(Context context) {
        super(context);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * 初始化
     * 
     * @param context
     */
    private void init(Context context) {
        mContext = context;
        setText("按住 说话");
    }

    /**
     * 设置录音接口
     * 
     * @param record
     *            接口
     */
    public void setAudioRecord(RecordImp record) {
        mAudioRecorder = record;
    }

    /**
     * 设置录音结果回调
     * 
     * @param listener
     *            接口
     */
    public void setRecordListener(RecordListener listener) {
        this.listener = listener;
    }

    /**
     * 录制的dialog
     * 
     * @param flag
     *            1上滑取消 其他正常
     */
    private void showVoiceDialog(int flag) {
        // The dialog and its views are built once and reused; later calls only swap the image and
        // text.
        if (mRecordDialog == null) {
            mRecordDialog = new Dialog(mContext, R.style.Dialogstyle);
            mRecordDialog.setContentView(R.layout.dialog_record);

            dialogImg = (ImageView) mRecordDialog
                    .findViewById(R.id.record_dialog_img);
            dialogTextView = (TextView) mRecordDialog
                    .findViewById(R.id.record_dialog_txt);
        }

        switch (flag) {
        case 1:
            dialogImg.setImageResource(R.drawable.record_cancel);
            dialogTextView.setText("松开手指可取消录音");
            setText("松开手指 取消录音");
            break;

        default:
            dialogImg.setImageResource(R.drawable.ease_record_animate_01);
            dialogTextView.setText("向上滑动可取消录音");
            setText("松开手指 完成录音");
            break;
        }
        dialogTextView.setTextSize(14);
        mRecordDialog.show();

    }

    /**
     * 提示toast
     * 
     * @param toastText
     *            提示文本
     */
    private void showWarnToast(String toastText) {
        Toast toast = new Toast(mContext);
        View warnView = LayoutInflater.from(mContext).inflate(
                R.layout.toast_warn, null);
        toast.setView(warnView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 调用录制线程
     */
    private void callRecordTimeThread() {
        mRecordThread = new Thread(recordThread);
        mRecordThread.start();
    }

    /**
     * 根据音量大小设置录制dialog的图片
     */
    private void setDialogImage() {
        // Maps the amplitude to one of fourteen frames through widening bands. For example, 1500
        // falls in the 1400 to 1600 band and shows frame 05, and anything at or above 12000 shows
        // frame 14.
        if (voiceValue < 600.0) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_01);
        } else if (voiceValue >= 600.0 && voiceValue < 1000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_02);
        } else if (voiceValue >= 1000.0 && voiceValue < 1200) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_03);
        } else if (voiceValue >= 1200.0 && voiceValue < 1400) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_04);
        } else if (voiceValue >= 1400.0 && voiceValue < 1600) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_05);
        } else if (voiceValue >= 1600.0 && voiceValue < 1800) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_06);
        } else if (voiceValue >= 1800.0 && voiceValue < 2000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_07);
        } else if (voiceValue >= 2000.0 && voiceValue < 3000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_08);
        } else if (voiceValue >= 3000.0 && voiceValue < 4000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_09);
        } else if (voiceValue >= 4000.0 && voiceValue < 6000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_10);
        } else if (voiceValue >= 6000.0 && voiceValue < 8000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_11);
        } else if (voiceValue >= 8000.0 && voiceValue < 10000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_12);
        } else if (voiceValue >= 10000.0 && voiceValue < 12000) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_13);
        } else if (voiceValue >= 12000.0) {
            dialogImg.setImageResource(R.drawable.ease_record_animate_14);
        }

    }

    public String getFilePath() {
        return filePath;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A second down event while recording is consumed and ignored.
            if (recordState == RECORD_ON)
                return true;
            showVoiceDialog(0);
            downY = event.getY();

            // Without a RecordImp the dialog shows but recordState stays RECORD_OFF, so release
            // only dismisses it.
            if (mAudioRecorder != null) {
                filePath = mAudioRecorder.ready();
                // The state goes to RECORD_ON before the worker starts; otherwise its loop would
                // exit at once.
                recordState = RECORD_ON;
                mAudioRecorder.start(); // 开始录制
                callRecordTimeThread(); // 调用录制线程
            }
            break;

        case MotionEvent.ACTION_MOVE:
            float moveY = event.getY();
            // Two thresholds give hysteresis. With a press at y 300, moving to 240 (60 up)
            // cancels, 270 (30 up) leaves the state as it was, and 285 (15 up) restores normal
            // recording.
            if (downY - moveY > 50) {
                isCanceled = true;
                showVoiceDialog(1);
            }
            if (downY - moveY < 20) {
                isCanceled = false;
                showVoiceDialog(0);
            }
            break;

        case MotionEvent.ACTION_CANCEL:
            // 手势被取消时按取消录音处理
            isCanceled = true;
        case MotionEvent.ACTION_UP:
            // Reached when no recording was started by the matching down event.
            if (recordState != RECORD_ON) {
                if (mRecordDialog != null && mRecordDialog.isShowing()) {
                    mRecordDialog.dismiss();
                }
                isCanceled = false;
                setText("按住 说话");
                break;
            }
            // Switched off before the interrupt so the worker sees RECORD_OFF when its sleep ends.
            recordState = RECORD_OFF;

            if (mRecordDialog.isShowing()) {
                mRecordDialog.dismiss();
            }

            mAudioRecorder.stop();
            mRecordThread.interrupt();
            voiceValue = 0.0;

            if (isCanceled) {
                mAudioRecorder.deleteOldFile();
            } else if (recodeTime < MIN_RECORD_TIME) {
                showWarnToast("时间太短  录音失败");
                mAudioRecorder.deleteOldFile();
            } else if (listener != null) {
                // The float duration is truncated, so a take of about 2.5 s reports 2.
                listener.recordEnd((int) recodeTime);
            }
            isCanceled = false;
            setText("按住 说话");
            break;
        }
        return true;
    }

    /**
     * 录制回调
     */
    public interface RecordListener {
        /**
         * @param time 录音时长，单位秒
         */
        public void recordEnd(int time);
    }

}
