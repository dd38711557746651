/*
 * Stream client for recording with do-nothing defaults: both create overloads and close return
 * false, and the state and error callbacks are empty, so subclasses override what they use.
 */
package com.jieli.lib.dv.control.player;

/*package*/
abstract class IMovStream extends IStreamClient {
    /**
     * Status values passed to onStateChanged when recording starts and ends.
     */
    public static final int REC_STATE_START = 1;
    public static final int REC_STATE_END = 2;

    @Override
    protected boolean create(int socketType, String host) {
        return false;
    }

    boolean create(String filePath) {
        return false;
    }

    @Override
    protected boolean close() {
        return false;
    }

    /**
     * 录像状态回调
     *
     * @param status 状态值{@link IMovStream#REC_STATE_START, IMovStream#REC_STATE_END}
     */
    @Override
    protected void onStateChanged(int status) {

    }

    /**
     * 录像状态回调
     *
     * @param status   状态值{@link #REC_STATE_START, #REC_STATE_END}
     * @param filePath 录像文件路径
     */
    protected void onStateChanged(int status, String filePath) {
    }

    @Override
    protected void onError(int errorCode, String msg) {

    }
}
