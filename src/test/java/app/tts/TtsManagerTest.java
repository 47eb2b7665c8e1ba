package app.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.alvario.easyview.actViewText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class TtsManagerTest {

    @After
    public void tearDown() {
        actViewText.instanceCount = 0;
        TtsManager.shutdownEngine(false);
    }

    @Test
    public void readsTextAloudOnceTheEngineIsReady() {
        Context context = RuntimeEnvironment.getApplication();
        actViewText.instanceCount = 1; // a text viewer is showing
        final boolean[] ready = {false};
        TtsManager manager = new TtsManager(context, false, new TtsCallback() {
            @Override
            public void onReady() {
                ready[0] = true;
            }
        });
        ShadowTextToSpeech shadow = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        shadow.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertTrue(ready[0]);
        assertEquals(TtsState.ENABLED, TtsManager.getState());

        manager.setUtteranceListener(context);
        TtsManager.setSpeakDelay(0);
        manager.speak("Hello reader.");
        assertEquals("Hello reader.", shadow.getLastSpokenText());
    }
}
