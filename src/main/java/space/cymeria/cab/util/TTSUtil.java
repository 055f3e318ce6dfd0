/*
 * One shared instance wraps a TextToSpeech engine: init creates the engine, and onInit marks it
 * ready, sets Chinese and speaks the queued texts in arrival order. init, onInit and playText take
 * the instance lock, so a text can't be queued while the queue is being flushed.
 */
package space.cymeria.cab.util;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speaks texts in Chinese, one after another. Texts given before the engine is ready wait for it.
 */
public class TTSUtil implements TextToSpeech.OnInitListener {
    private static TTSUtil mUtil = null;

    private TextToSpeech mTts = null;
    private boolean mReady = false;
    private final ArrayList<String> mPending = new ArrayList<String>();

    private TTSUtil() {
    }

    public static synchronized TTSUtil getUtil() {
        if (mUtil == null) {
            mUtil = new TTSUtil();
        }
        return mUtil;
    }

    public synchronized void init(Context context) {
        // Calling init again starts a new engine, and texts wait until that engine's onInit.
        mReady = false;
        mTts = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public synchronized void onInit(int status) {
        // On failure the texts stay queued and mReady stays false, so later texts are queued too.
        if (status == TextToSpeech.SUCCESS) {
            mTts.setLanguage(Locale.CHINESE);
            mReady = true;
            for (String text : mPending) {
                speak(text);
            }
            mPending.clear();
        }
    }

    public synchronized void playText(String text) {
        if (mReady) {
            speak(text);
        } else {
            mPending.add(text);
        }
    }

    private void speak(String text) {
        // QUEUE_ADD appends to the engine's queue, so a new text waits for the previous one
        // instead of interrupting it.
        mTts.speak(text, TextToSpeech.QUEUE_ADD, null);
    }
}
