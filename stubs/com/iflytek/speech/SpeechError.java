// Stand-in for the iFlytek speech SDK (not served by any registry): an error of the speech service.
package com.iflytek.speech;

public class SpeechError {
    private final String message;

    public SpeechError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
