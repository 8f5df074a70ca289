/*
 * Robolectric tests that drive MainActivity and SaveGifActivity end to end. Each test fills
 * App.bitmapList2 and opens the save screen with the sudu and tag extras; the tests show sudu
 * acting as the per-frame delay in milliseconds. It then types a name, checks radio options,
 * clicks a button and waits for the loading dialog to close. Written GIFs are inspected by running
 * gifsicle --info as an external process, so that program must be on the test machine's path.
 * Assertions cover the toast, the saved_gifs preferences record, the activity result and the share
 * intent.
 */
package com.example.yinleme.zhuanzhuandashi;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.MainActivity;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.SaveGifActivity;
import com.example.yinleme.zhuanzhuandashi.utils.MyUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GifJobsTest {
    /**
     * Same-size solid frames of distinct colors, so the preview test can tell which frame is
     * showing by object identity and the size checks expect 40x30.
     */
    private final Bitmap red = frame(40, 30, Color.RED);
    private final Bitmap green = frame(40, 30, Color.GREEN);
    private final Bitmap blue = frame(40, 30, Color.BLUE);

    private ActivityController<SaveGifActivity> controller;
    private SaveGifActivity activity;

    /**
     * Runs before every test so the save screen finds libgifsicle.so under nativeLibraryDir.
     * failedCompressionKeepsUncompressedGif overrides this path inside its loop.
     */
    @Before
    public void installGifsicle() throws Exception {
        // The installer's part on a device: nativeLibraryDir holds libgifsicle.so (here the stand-in).
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        // FileProvider caches its roots; each Robolectric test has another external files folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection is needed because the field is private. The map is static, so clearing it
        // affects every FileProvider in the process.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void stopPreview() {
        // Skips an activity the test already destroyed itself, as the preview test does.
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    @Test
    public void previewsFramesInTurnThenHomeReturnsOkAndDestroyRecyclesFrames() throws Exception {
        // Tag "video" with 300 ms frames. The name field must be prefilled with exactly 13 digits
        // followed by .gif.
        start(300, "video", red, green, blue);
        assertTrue(((EditText) activity.findViewById(R.id.activity_save_git_name)).getText().toString()
                .matches("\\d{13}\\.gif"));

        ImageView image = activity.findViewById(R.id.activity_save_git_image);
        List<Bitmap> shown = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // Records each change of the shown bitmap and when it happened, stopping at four changes:
        // three transitions and two full frame intervals.
        idleUntil(() -> {
            Bitmap now = image.getDrawable() == null ? null : ((BitmapDrawable) image.getDrawable()).getBitmap();
            if (now != null && (shown.isEmpty() || shown.get(shown.size() - 1) != now)) {
                shown.add(now);
                times.add(System.currentTimeMillis());
            }
            return shown.size() == 4;
        });
        List<Bitmap> frames = asList(red, green, blue);
        for (int i = 1; i < shown.size(); i++) {
            // Each shown frame must be the next one in list order, wrapping from blue back to red,
            // so index 2 must be followed by index 0.
            assertEquals((frames.indexOf(shown.get(i - 1)) + 1) % 3, frames.indexOf(shown.get(i)));
        }
        long twoFrames = times.get(3) - times.get(1); // 600 ms at 300 ms a frame
        // The bounds are loose because idleUntil polls real time every 10 ms. The lower bound
        // still rules out frames that advance without waiting for the delay.
        assertTrue("" + twoFrames, twoFrames >= 500 && twoFrames < 3000);

        activity.findViewById(R.id.activity_save_git_home).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The activity is destroyed here rather than in stopPreview so the recycling can be
        // checked, and stopPreview then skips it.
        controller.destroy();
        assertTrue(red.isRecycled() && green.isRecycled() && blue.isRecycled());
        assertTrue(App.bitmapList2.isEmpty());
    }

    @Test
    public void backEndsWithoutResult() {
        // Back must finish without setting a result, so the default RESULT_CANCELED remains.
        start(300, "gif", red);
        activity.findViewById(R.id.activity_save_git_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void savesFramesAsGifRecordsItAndReturnsOk() throws Exception {
        start(250, "image", red, green, blue);
        // With the default options the GIF loops forever, and each of the three frames carries a
        // 0.25 s delay taken from sudu 250.
        press(R.id.activity_save_git_save, "clip");
        String gif = info("clip.gif");
        assertTrue(gif, gif.contains(" 3 images\n  logical screen 40x30\n") && gif.contains("loop forever"));
        // Splitting on the delay text gives one more piece than it has matches: three frames give
        // four pieces, so the count is 3.
        assertEquals(gif, 3, gif.split("delay 0.25s").length - 1);
        // The toast is a fixed prefix followed by the full saved path.
        assertEquals("已保存至" + saved("clip.gif"), ShadowToast.getTextOfLatestToast());
        String record = activity.getSharedPreferences("saved_gifs", 0).getString("clip.gif", "");
        // The size part of the record reports the first frame's 40x30 dimensions.
        assertTrue(record, record.endsWith(",40 x 30px"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void takenNameGetsNumberAndLoopCountComesFromChoiceOrTypedCount() throws Exception {
        start(250, "image", red, green);
        press(R.id.activity_save_git_save, "clip");
        // Keeps the first file's bytes to prove that a later save under the same name leaves it
        // untouched.
        byte[] first = Files.readAllBytes(saved("clip.gif").toPath());

        // The smaller second frame is scaled to the first one's size.
        start(250, "image", red, frame(20, 15, Color.BLUE));
        // Typing clip.gif while clip.gif exists must produce clip1.gif, without doubling the
        // extension. The activity_save_git_one option yields loop count 1.
        press(R.id.activity_save_git_save, "clip.gif", R.id.activity_save_git_one);
        String once = info("clip1.gif");
        assertTrue(once, once.contains(" 2 images\n  logical screen 40x30\n") && once.contains("loop count 1\n"));
        assertArrayEquals(first, Files.readAllBytes(saved("clip.gif").toPath()));

        // With no radio option pressed, the count 3 typed into activity_save_git_cishu_edit
        // becomes the loop count.
        start(250, "image", red);
        ((EditText) activity.findViewById(R.id.activity_save_git_cishu_edit)).setText("3");
        press(R.id.activity_save_git_save, "typed");
        assertTrue(info("typed.gif").contains("loop count 3\n"));
    }

    @Test
    public void emptyNameFailsAndStaysOpen() throws Exception {
        start(250, "image", red);
        // An empty name must be rejected with a toast and leave the screen open.
        press(R.id.activity_save_git_save, "");
        assertEquals("请输入文件名", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void compressedQualitySavesAndSharesGifsicleOutput() throws Exception {
        start(250, "image", red, green, blue);
        // Choosing activity_save_git_biaoqing runs gifsicle on the output. The space in the name
        // checks that the file name reaches it intact.
        press(R.id.activity_save_git_save, "small one", R.id.activity_save_git_biaoqing);
        File small = saved("small one.gif");
        String gif = info("small one.gif");
        assertTrue(gif, gif.contains(" 3 images\n") && gif.contains("loop forever"));
        assertEquals(gif, 3, gif.split("delay 0.25s").length - 1);
        // The compressed run must leave no extra "small one_1.gif" beside the result.
        assertFalse(saved("small one_1.gif").exists());
        // An uncompressed encode of the same frames must differ from the saved bytes, which shows
        // the saved file was rewritten.
        assertTrue(MyUtils.makeGif2(activity, App.bitmapList2, 250, MyUtils.getSaveImagePath(), "raw.gif", 0));
        assertFalse(Files.mismatch(saved("raw.gif").toPath(), small.toPath()) == -1);
        assertTrue(activity.getSharedPreferences("saved_gifs", 0).contains("small one.gif"));
        assertEquals("已保存至" + small, ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        start(250, "image", red, green, blue);
        // Sharing with the same option must send exactly the bytes saved as shared.gif.
        press(R.id.activity_save_git_fenxiang, "shared", R.id.activity_save_git_biaoqing);
        assertShared(saved("shared.gif"));
    }

    @Test
    public void failedCompressionKeepsUncompressedGif() throws Exception {
        // Each case makes libgifsicle.so a symlink either to a path that does not exist or to a
        // program that exits with failure. The temp folder's name doubles as a unique GIF name.
        for (String gifsicle : asList("/missing", "/bin/false")) {
            File lib = Files.createTempDirectory("lib").toFile();
            Files.createSymbolicLink(new File(lib, "libgifsicle.so").toPath(), new File(gifsicle).toPath());
            RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = lib.getPath();
            start(250, "image", red, green);
            String name = lib.getName();
            press(R.id.activity_save_git_save, name, R.id.activity_save_git_biaoqing);
            // A compression failure must show the failure toast yet keep the uncompressed
            // two-frame GIF on disk.
            assertEquals("处理失败!请更换画质", ShadowToast.getTextOfLatestToast());
            assertTrue(info(name + ".gif").contains(" 2 images\n"));
        }
    }

    @Test
    public void sharesGifThroughChooserAndStaysOpen() throws Exception {
        start(250, "video", red, green);
        // Sharing without options must write the GIF, start a chooser wrapping ACTION_SEND and
        // leave the activity open.
        press(R.id.activity_save_git_fenxiang, "share");
        assertTrue(info("share.gif").contains(" 2 images\n"));
        assertFalse(activity.isFinishing());
        assertShared(saved("share.gif"));
    }

    @Test
    public void pickedImagesOpenSaveScreenAndSaveAsGif() throws Exception {
        // setup runs onCreate, which immediately starts the picker, so the picker intent is the
        // next started activity.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        Intent pick = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Two picked files arrive as ClipData, the multi-select path. The 16x12 PNGs are below
        // MAX_SIDE, so they decode at full size.
        ClipData picked = ClipData.newRawUri("", png("red", Color.RED));
        picked.addItem(new ClipData.Item(png("blue", Color.BLUE)));
        Intent result = new Intent();
        result.setClipData(picked);
        shadow.receiveResult(pick, Activity.RESULT_OK, result);
        Intent opened = shadow.getNextStartedActivity();
        assertEquals(SaveGifActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("image", opened.getStringExtra("tag"));
        // Frames must be added in pick order.
        assertEquals(2, App.bitmapList2.size());
        assertEquals(Color.RED, App.bitmapList2.get(0).getPixel(0, 0));
        assertEquals(Color.BLUE, App.bitmapList2.get(1).getPixel(0, 0));
        assertTrue(launcher.isFinishing());

        // Reuses the exact intent MainActivity started, so the save screen gets the picker's tag
        // and no sudu extra.
        open(opened);
        press(R.id.activity_save_git_save, "picked");
        assertTrue(info("picked.gif").contains(" 2 images\n"));
    }

    @Test
    public void cancelledPickerOpensNothing() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(launcher);
        // A cancelled result with null data must start nothing and still finish the launcher.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
        assertTrue(launcher.isFinishing());
    }

    private static Uri png(String name, int color) throws Exception {
        // Written to the app's cache folder and returned as a file Uri, which MainActivity opens
        // through the content resolver.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            frame(16, 12, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static Bitmap frame(int width, int height, int color) {
        // ARGB_8888 keeps exact colors, so a lossless PNG round trip gives back the same pixel
        // values for getPixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private void start(int sudu, String tag, Bitmap... frames) {
        // Clears first so frames from an earlier test, or an earlier start in the same test, never
        // leak into the shared static list.
        App.bitmapList2.clear();
        Collections.addAll(App.bitmapList2, frames);
        open(new Intent(RuntimeEnvironment.getApplication(), SaveGifActivity.class)
                .putExtra("sudu", sudu).putExtra("tag", tag));
    }

    private void open(Intent intent) {
        // setup drives the activity through create, start and resume. A later open replaces both
        // fields, so stopPreview destroys only the latest activity.
        controller = Robolectric.buildActivity(SaveGifActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Types the name, checks the radio buttons, clicks and waits until the loading dialog is gone. */
    private void press(int buttonId, String name, int... checkedIds) throws Exception {
        ((EditText) activity.findViewById(R.id.activity_save_git_name)).setText(name);
        // check is called on each button's parent RadioGroup, so every id must be a direct child
        // of a group.
        for (int id : checkedIds) {
            ((RadioGroup) activity.findViewById(id).getParent()).check(id);
        }
        activity.findViewById(buttonId).performClick();
        // Completion is detected by polling until the latest dialog is no longer showing, which
        // assumes the click showed one.
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // A real-time deadline of 20 seconds. Each round runs pending main-looper tasks, checks
        // the condition and sleeps 10 ms so work outside the looper can progress.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails the test instead of looping forever once the deadline passes.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static File saved(String name) {
        // The same folder the activity saves into, so these paths match the toast text exactly.
        return new File(MyUtils.getSaveImagePath(), name);
    }

    private void assertShared(File gif) throws Exception {
        // The started activity is a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content Uri rather than a file Uri, so it must come from FileProvider. Reading it back
        // proves the authority resolves to the saved file.
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(gif.toPath()), in.readAllBytes());
        }
    }

    private static String info(String name) throws Exception {
        // Relies on a gifsicle executable on the host path. Only standard output is read, and the
        // tests assert on its text.
        Process process = new ProcessBuilder("gifsicle", "--info", saved(name).getPath()).start();
        return new String(process.getInputStream().readAllBytes());
    }
}
