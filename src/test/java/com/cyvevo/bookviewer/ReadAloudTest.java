package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.speech.tts.TextToSpeech;

import com.cyvevo.bookviewer.lib.ScrTTS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Read aloud: once the device's speech engine is ready, play speaks the book from the page shown,
 * sentence by sentence as the engine hands them on, and pause and resume hold and go on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReadAloudTest {
    @Test
    public void playPauseResume() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("aloud.txt", 20));
        ract.onAction(null, Cmd.TTSInitialize);
        ReaderTests.pass(200);
        ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
        assertNotNull(tts);
        ShadowTextToSpeech speech = Shadows.shadowOf((TextToSpeech) ReflectionHelpers.getField(tts, "tts"));
        if (!tts.isInitialized())
            speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderTests.pass(200);
        assertTrue(tts.isInitialized());

        ract.onAction(null, Cmd.TTSPlay);
        ReaderTests.pass(300);
        assertTrue(tts.isStarted());
        assertTrue(speech.getSpokenTextList().toString(), speech.getSpokenTextList().get(0).startsWith("Paragraph 1 of the book"));

        ract.onAction(null, Cmd.TTSPause);
        ReaderTests.pass(200);
        assertTrue(tts.isPaused());
        ract.onAction(null, Cmd.TTSResume);
        ReaderTests.pass(200);
        assertFalse(tts.isPaused());
        assertTrue(tts.isStarted());
    }
}
