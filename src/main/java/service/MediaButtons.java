package service;

import app.viewer.MediaSessionHelper;

/**
 * The media-button keys of a reader, as the session in MediaSessionHelper delivers them: play,
 * pause, next, previous, and the volume keys as seek keys.
 */
public final class MediaButtons {

    private MediaButtons() {
    }

    /** Whether a next/previous press is far enough from the last one to be acted on. */
    public static boolean shouldHandle(boolean pressed) {
        return MediaSessionHelper.allowAction(pressed);
    }

    /** A reader's answer to the media keys; each returns true when it used the key. */
    public abstract static class Listener extends MediaSessionHelper.MediaKeyHandler {

        /** Called for every key change before it is dispatched. */
        public void onStateChanged(boolean pressed) {
        }

        public abstract boolean onNext(boolean pressed);

        public abstract boolean onPrev(boolean pressed);

        public abstract boolean onPlay(boolean pressed);

        public abstract boolean onPause(boolean pressed);

        public abstract boolean onSeekForward(boolean pressed);

        public abstract boolean onSeekBack(boolean pressed);

        @Override
        public void onKeyStart(boolean kv) {
            onStateChanged(kv);
        }

        @Override
        public boolean onPrevious(boolean kv) {
            return onPrev(kv);
        }

        @Override
        public boolean onPlay2(boolean kv) {
            return onPlay(kv);
        }

        @Override
        public boolean onPause2(boolean kv) {
            return onPause(kv);
        }

        @Override
        public boolean onVolumeUp(boolean kv) {
            return onSeekForward(kv);
        }

        @Override
        public boolean onVolumeDown(boolean kv) {
            return onSeekBack(kv);
        }
    }
}
