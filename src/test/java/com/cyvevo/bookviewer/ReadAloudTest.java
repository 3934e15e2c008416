package com.cyvevo.bookviewer;

import static org.junit.Assert.*;

import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.ViewGroup;

import com.cyvevo.bookviewer.lib.ScrPos;
import com.cyvevo.bookviewer.lib.ScrTTS;

import net.lanlelin.ui.theme.android.dialog.AndroidDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Read aloud: the Read aloud control bar opens the device's speech engine; once it is ready, its
 * Play speaks the book from the page shown, sentence by sentence as the engine hands them on, and
 * the page turns when the sentence spoken is past its end; pause and resume hold and go on.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadAloudTest {
    @Test
    public void playPauseResume() throws Exception {
        ReaderTests.startViewer();
        ReaderActivity ract = ReaderTests.open(ReaderTests.book("aloud.txt", 40));
        ract.onAction(null, Cmd.DlgTTS);
        ReaderTests.pass(200);
        ScrTTS tts = ReaderContext.getJniWrapper().getTTS();
        assertNotNull(tts);
        TextToSpeech engine = (TextToSpeech) ReflectionHelpers.getField(tts, "tts");
        ShadowTextToSpeech speech = Shadows.shadowOf(engine);
        if (!tts.isInitialized())
            speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ReaderTests.pass(200);
        assertTrue(tts.isInitialized());
        // the test plays the speech engine: a sentence is done when the test says so
        UtteranceProgressListener progress = speech.getUtteranceProgressListener();
        engine.setOnUtteranceProgressListener(null);

        // the control bar: play, pause, resume, stop
        ViewGroup controls = (ViewGroup) ((AndroidDialog) ract.getFragment("tts_control_dialog")).getWrapperView().getChildAt(0);
        controls.getChildAt(0).performClick();
        ReaderTests.pass(300);
        assertTrue(tts.isStarted());
        assertTrue(speech.getSpokenTextList().toString(), speech.getSpokenTextList().get(0).startsWith("Paragraph 1 of the book"));

        // sentence after sentence is done; the page turns once the one spoken starts past its end
        int screen = ReaderTests.pos(ract).getScreNo(), done = 0;
        ScrPos shown;
        while ((shown = ReaderTests.waitForPage(ract)).getScreNo() == screen && done < 20) {
            progress.onDone(String.format("%08x", ++done));
            ReaderTests.pass(100);
        }
        assertEquals(screen + 1, shown.getScreNo());
        assertTrue("turned at sentence " + done, done > 2);

        controls.getChildAt(1).performClick();
        ReaderTests.pass(200);
        assertTrue(tts.isPaused());
        controls.getChildAt(2).performClick();
        ReaderTests.pass(200);
        assertFalse(tts.isPaused());
        assertTrue(tts.isStarted());
    }
}
