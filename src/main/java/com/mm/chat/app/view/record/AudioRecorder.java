package com.mm.chat.app.view.record;

import android.media.MediaRecorder;

import com.mm.chat.app.util.PathUtil;

import java.io.File;

/**
 * 用 MediaRecorder 录音（AMR 格式），文件放在临时目录。
 * getAmplitude is called from RecordButton's timer thread while stop runs on the UI thread, so
 * both lock on this object and the amplitude is 0 whenever nothing is recording.
 */
public class AudioRecorder implements RecordImp {

    private MediaRecorder recorder = null;
    private String filePath = null;// 本次录音文件

    @Override
    public String ready() {
        filePath = PathUtil.getTempPath() + "voice_" + System.currentTimeMillis() + ".amr";
        return filePath;
    }

    @Override
    public synchronized void start() {
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            r.setOutputFile(filePath);
            r.prepare();
            r.start();
            recorder = r;
        } catch (Exception e) {
            // No microphone or no permission: nothing is recorded and the file stays empty.
            e.printStackTrace();
            r.release();
        }
    }

    @Override
    public synchronized double getAmplitude() {
        if (recorder == null) {
            return 0;
        }
        return recorder.getMaxAmplitude();
    }

    @Override
    public synchronized void stop() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when it comes right after start() and nothing was captured yet.
            e.printStackTrace();
        }
        recorder.release();
        recorder = null;
    }

    @Override
    public void deleteOldFile() {
        if (filePath != null) {
            new File(filePath).delete();
        }
    }
}
