/* Stand-in for ijkplayer's IMediaPlayer (tv.danmaku.ijk.media:ijkplayer-java; no registry serves
 * the build this app calls, with its snapshot, recording and RTCP listeners): the listener
 * interfaces the app uses, written from its callers. */
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnErrorListener {
        /** Returns true when handled; otherwise the player reports completion. */
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    /** A sender report from the stream's source, as its raw bytes. */
    interface OnReceivedRtcpSrDataListener {
        void onReceivedRtcpSrData(IMediaPlayer mp, byte[] data);
    }

    /** resultCode 1: shutter, 0: saved as fileName, below 0: failed. */
    interface OnTookPictureListener {
        void onTookPicture(IMediaPlayer mp, int resultCode, String fileName);
    }

    /** resultCode below 0: error, 0: started, above 0: finished as fileName. */
    interface OnRecordVideoListener {
        void onRecordVideo(IMediaPlayer mp, int resultCode, String fileName);
    }
}
