// Stand-in for the iFlytek speech SDK (not served by any registry): events of a spoken text.
package com.iflytek.speech;

public interface SynthesizerPlayerListener {
    void onBufferPercent(int percent, int beginPos, int endPos);

    void onEnd(SpeechError error);

    void onPlayBegin();

    void onPlayPaused();

    void onPlayPercent(int percent, int beginPos, int endPos);

    void onPlayResumed();
}
