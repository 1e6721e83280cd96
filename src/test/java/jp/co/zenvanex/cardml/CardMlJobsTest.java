/*
 * Runs the detection and validation models from the test resources through UnityRuntime sessions,
 * checking the numbers they return and the errors they report to the game. A failure shows up as a
 * null result plus a CallbackErrorReported message whose JSON text names the exception type. For
 * that reason messages are cleared before each test and errors are read from the newest message.
 * Each test closes the sessions it opens.
 */
package jp.co.zenvanex.cardml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CardMlJobsTest {
    /**
     * One detection input plane holds 640 × 832 = 532 480 floats.
     */
    private static final int PLANE = 640 * 832;
    /**
     * One validation frame holds 295 × 430 = 126 850 floats, and each validation input holds 32
     * frames.
     */
    private static final int FRAME = 295 * 430;

    @Before
    public void clear() {
        UnityPlayer.messages.clear();
    }

    private static byte[] model(String name) throws Exception {
        // This reads /cardml/<name>.onnx from the test class path. A missing file gives a null
        // stream, and readAllBytes then throws a NullPointerException.
        try (InputStream in = CardMlJobsTest.class.getResourceAsStream("/cardml/" + name + ".onnx")) {
            return in.readAllBytes();
        }
    }

    private static float[] filled(int size, float value) {
        float[] array = new float[size];
        Arrays.fill(array, value);
        return array;
    }

    private static String lastErrorType() throws Exception {
        // The newest message must be an error report, and its text is JSON carrying a type field.
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("CallbackErrorReported", message[1]);
        return new JSONObject(message[2]).getString("type");
    }

    @Test
    public void detectionPutsBlueGreenRedInChannelOrder() throws Exception {
        UnityCardDetectorSession session = UnityRuntime.startCardDetection(model("detection"));
        // The three planes are filled with 1, 2 and 3, so each output shows which plane reached
        // it. Left comes from plane one, top from plane two, and right, bottom and the score from
        // plane three, with label 1.
        CardDetectionRawResult result = session.detect(filled(PLANE, 1f), filled(PLANE, 2f), filled(PLANE, 3f));
        assertEquals(1f, result.getBoundingBoxes()[0].left, 1e-4);
        assertEquals(2f, result.getBoundingBoxes()[0].top, 1e-4);
        assertEquals(3f, result.getBoundingBoxes()[0].right, 1e-4);
        assertEquals(3f, result.getBoundingBoxes()[0].bottom, 1e-4);
        assertArrayEquals(new float[] {3f}, result.getScores(), 1e-4f);
        assertArrayEquals(new float[] {1f}, result.getLabels(), 1e-4f);
        session.close();
        // A successful detect followed by close leaves no messages for the game.
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void validationFeedsEveryFourthFrameToTheSlowInput() throws Exception {
        // Frame k of 0 to 31 is filled with the value k, so the scores reveal which frames were
        // read.
        float[] frames = new float[FRAME * 32];
        for (int frame = 0; frame < 32; frame++) {
            Arrays.fill(frames, frame * FRAME, (frame + 1) * FRAME, frame);
        }
        UnityCardValidationSession session = UnityRuntime.startCardValidation(model("validation"));
        CardValidationRawResult result = session.validate(frames, frames, frames);
        // 15.5 is the average of all 32 frame values 0 to 31. 14 is the average of 0, 4, …, 28,
        // the every-fourth-frame set in the test name.
        assertEquals(15.5f, result.getScoreGenuine(), 1e-3);
        assertEquals(14f, result.getScoreFake(), 1e-3);
        session.close();
    }

    @Test
    public void badInputsReachTheGameAsErrors() throws Exception {
        // Three bytes do not form a model, so starting a session returns null and an OrtException
        // is reported.
        assertNull(UnityRuntime.startCardDetection(new byte[] {1, 2, 3}));
        assertEquals("OrtException", lastErrorType());

        UnityCardDetectorSession detector = UnityRuntime.startCardDetection(model("detection"));
        // Planes of unequal length (2, 2 and 3) are reported as IllegalArgumentException. Three
        // equal 2-float planes are reported as OrtException instead.
        assertNull(detector.detect(new float[2], new float[2], new float[3]));
        assertEquals("IllegalArgumentException", lastErrorType());
        assertNull(detector.detect(new float[2], new float[2], new float[2]));
        assertEquals("OrtException", lastErrorType());
        detector.close();

        UnityCardValidationSession validator = UnityRuntime.startCardValidation(model("validation"));
        // A third input holding one frame instead of 32 is reported as IllegalArgumentException.
        assertNull(validator.validate(new float[FRAME * 32], new float[FRAME * 32], new float[FRAME]));
        assertEquals("IllegalArgumentException", lastErrorType());
        validator.close();
    }
}
