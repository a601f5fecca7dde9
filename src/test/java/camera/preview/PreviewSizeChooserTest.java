/*
 * Gives each preview strategy the same three camera sizes for a 1000x600 viewfinder and checks the
 * chosen size by identity and the framing rectangle. The fit strategy frames the whole screen, the
 * crop strategy widens the frame past both edges to centre the overflow, and with no viewfinder
 * size the first listed preview is taken.
 */
package camera.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import camera.Size;

/** The camera preview size and framing chosen for a 1000x600 viewfinder by each strategy. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PreviewSizeChooserTest {

    private final Size screen = new Size(1000, 600);
    private final Size small = new Size(640, 480);
    private final Size wide = new Size(1280, 720);
    private final Size large = new Size(2000, 1500);

    /**
     * A new mutable list each call, with the small size first so the null-viewfinder test sees it
     * as the first preview.
     */
    private List<Size> previews() {
        return new ArrayList<>(Arrays.asList(small, large, wide));
    }

    @Test
    public void fitInsideChoosesLeastStretchedSizeAndFramesWholeScreen() {
        FitInsideStrategy strategy = new FitInsideStrategy();

        Size best = strategy.getBestPreviewSize(previews(), screen);

        assertSame(wide, best);
        // Screen ratio 1000/600 is 1.67; 1280/720 is 1.78 while the other two are 1.33, so the
        // wide size is the closest.
        assertEquals(new Rect(0, 0, 1000, 600), strategy.getFramingRect(best, screen));
    }

    @Test
    public void cropChoosesSizeThatKeepsMostAndCentresTheOverflow() {
        PreviewCropStrategy strategy = new PreviewCropStrategy();

        Size best = strategy.getBestPreviewSize(previews(), screen);

        // 1280x720 covers 1000x600 as 1066x600: 33 pixels cut on each side.
        assertSame(wide, best);
        // The frame is 1066 wide and 600 high, with a negative left so the overflow hangs off both
        // sides equally.
        assertEquals(new Rect(-33, 0, 1033, 600), strategy.getFramingRect(best, screen));
    }

    @Test
    public void withoutViewfinderSizeTheFirstPreviewIsTaken() {
        assertSame(small, new PreviewCropStrategy().getBestPreviewSize(previews(), null));
    }
}
