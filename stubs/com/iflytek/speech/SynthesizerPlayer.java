// Stand-in for the iFlytek speech SDK (not served by any registry): hands on to Android's TextToSpeech.
// Text given before the engine is ready waits for it; the vendor's engine parameters do not apply here.
package com.iflytek.speech;

import android.content.Context;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.util.HashMap;

public class SynthesizerPlayer {
    private final TextToSpeech tts;
    private Boolean ready;
    private String voiceName;
    private String pendingText;
    private SynthesizerPlayerListener listener;

    private SynthesizerPlayer(Context context) {
        tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                if (ready) {
                    applyVoice();
                }
                if (pendingText != null) {
                    String text = pendingText;
                    pendingText = null;
                    speak(text);
                }
            }
        });
        // Only onPlayBegin and onEnd ever reach the listener; buffering, playing percent, pause
        // and resume events never come.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                listener.onPlayBegin();
            }

            @Override
            public void onDone(String utteranceId) {
                listener.onEnd(null);
            }

            @Override
            public void onError(String utteranceId) {
                listener.onEnd(new SpeechError("speech failed"));
            }
        });
    }

    public static SynthesizerPlayer createSynthesizerPlayer(Context context, String appId) {
        return new SynthesizerPlayer(context);
    }

    /** Uses the engine's voice of that name when it has one. */
    public void setVoiceName(String name) {
        voiceName = name;
        if (Boolean.TRUE.equals(ready)) {
            applyVoice();
        }
    }

    public void playText(String text, String params, SynthesizerPlayerListener listener) {
        this.listener = listener;
        // Until the engine answers, ready stays null and only the latest text waits; an earlier
        // waiting text is dropped.
        if (ready == null) {
            pendingText = text;
        } else {
            speak(text);
        }
    }

    private void speak(String text) {
        if (!ready) {
            listener.onEnd(new SpeechError("no speech engine"));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "text");
        if (tts.speak(text, TextToSpeech.QUEUE_ADD, params) != TextToSpeech.SUCCESS) {
            listener.onEnd(new SpeechError("speech failed"));
        }
    }

    private void applyVoice() {
        if (voiceName == null || Build.VERSION.SDK_INT < 21 || tts.getVoices() == null) {
            return;
        }
        for (Voice voice : tts.getVoices()) {
            if (voice.getName().equals(voiceName)) {
                tts.setVoice(voice);
            }
        }
    }
}
