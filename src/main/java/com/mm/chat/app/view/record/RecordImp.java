package com.mm.chat.app.view.record;

/**
 * 录音接口
 */
public interface RecordImp {

    /**
     * 准备
     * 
     * @return 录音文件路径
     */
    public String ready();

    /**
     * 获取当前音量
     * 
     */
    public double getAmplitude();

    /**
     * 开始录音
     */
    public void start();

    /**
     * 删除录音文件
     */
    public void deleteOldFile();

    /**
     * 停止录音
     */
    public void stop();

}
