/*
 * The host of the start command (README, "Start the app"): Android's part for the app, played on
 * this machine by Robolectric, which runs only inside its JUnit runner (main() runs Run through
 * JUnitCore). It starts the server stand-in, launches the manifest's MAIN/LAUNCHER activity,
 * follows the activities and services the app starts (a result goes back to its caller), and for
 * each screen prints the activity's name and visible texts and saves a PNG under target/screens/.
 * The device has an ANDROID_ID, a GPU, a back camera that focuses when asked and sees a pile of
 * log ends (in its preview frames and its pictures), a screen that shows what the app draws on a
 * SurfaceView's surface, storage with the machine's free space and the runtime permissions granted, as when
 * installed with them. Arguments: a state (fresh, registered, intro-done), then taps, each on the
 * view, dialog button, list row or menu item that shows that text, or "back"; "label=text" types
 * text into the field with that hint or label.
 */
package ee.almemex.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.content.AppComponentHolder;
import app.content.BaseComponentHolder;
import app.focus.TouchFocusCamera;
import app.sync.HttpRequests;
import app.util.DeviceUtils;
import app.util.ServerSetting;
import app.util.SharedPrefs;
import app.util.ViewUtils;
import ee.almemex.Application2;
import ee.almemex.server.StandInServer;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class AppHost {
    private static final String PASSPHRASE = "secret";

    public static void main(String[] args) throws Exception {
        // Run is loaded again inside Robolectric's sandbox: the arguments go there as properties.
        System.setProperty("host.state", args.length > 0 ? args[0] : "fresh");
        System.setProperty("host.taps", String.join("\n", Arrays.asList(args).subList(Math.min(1, args.length), args.length)));
        // The app's restart and its hidden exit end the process, as on a device.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("== the process has ended")));
        StandInServer server = StandInServer.start(0);
        server.createCompany("Acme", PASSPHRASE);
        System.setProperty(ServerSetting.PROPERTY, server.getUrl());
        Result result = new JUnitCore().run(Run.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app on a device, which has an ANDROID_ID. */
    public static class Device extends Application2 {
        @Override
        public void onCreate() {
            // This is a fixed ID, so every run is the same device, whereas Android gives each app
            // signing key and user its own ANDROID_ID.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5c2e8f7a91d3b604");
            super.onCreate();
        }
    }

    /**
     * The device's back camera: it sees a pile of log ends; its picture is a JPEG of it, its
     * preview frames (see Run.runCamera) NV21 images of it at the preview size.
     */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            if (shutter != null) shutter.onShutter();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scene(1600, 1200).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // raw is never called and jpeg gets null for its camera, unlike Android, which calls
            // both and passes the Camera.
            if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), null);
        }

        /** What the camera sees, at this size: twelve log ends, three rows of four. */
        static Bitmap scene(int width, int height) {
            Bitmap scene = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scene);
            canvas.scale(width / 1600f, height / 1200f);
            canvas.drawColor(Color.rgb(60, 40, 25));
            Paint end = new Paint(Paint.ANTI_ALIAS_FLAG);
            end.setColor(Color.rgb(225, 190, 140));
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 4; col++) canvas.drawCircle(350 + col * 300, 300 + row * 300, 120, end);
            }
            return scene;
        }

        /** The scene as a preview frame: NV21, a Y plane then interleaved V and U at half resolution (BT.601). */
        static byte[] previewFrame(int width, int height) {
            int[] pixels = new int[width * height];
            scene(width, height).getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] frame = new byte[width * height * 3 / 2];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int p = pixels[y * width + x], r = Color.red(p), g = Color.green(p), b = Color.blue(p);
                    frame[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                    if (y % 2 == 0 && x % 2 == 0) {
                        int uv = width * height + (y / 2) * width + x;
                        frame[uv] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                        frame[uv + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    }
                }
            }
            return frame;
        }
    }

    /**
     * The device's bitmaps keep ARGB_8888 pixels in memory as R, G, B, A bytes, as Android's do;
     * the host's graphics may keep B, G, R, A, so raw pixels copied in are put in its order.
     */
    @Implements(value = Bitmap.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class DeviceBitmap extends ShadowNativeBitmap {
        @RealObject
        private Bitmap bitmap;

        @Implementation
        protected void copyPixelsFromBuffer(Buffer src) {
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !(src instanceof ByteBuffer) || !hostKeepsBgra()) {
                reflector(BitmapReflector.class, bitmap).copyPixelsFromBuffer(src);
                return;
            }
            ByteBuffer bytes = (ByteBuffer) src;
            byte[] pixels = new byte[Math.min(bytes.remaining(), bitmap.getByteCount())];
            bytes.get(pixels);
            for (int i = 0; i + 2 < pixels.length; i += 4) {
                byte red = pixels[i];
                pixels[i] = pixels[i + 2];
                pixels[i + 2] = red;
            }
            reflector(BitmapReflector.class, bitmap).copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
        }

        private static boolean hostKeepsBgra() {
            Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.BLUE);
            ByteBuffer bytes = ByteBuffer.allocate(4);
            probe.copyPixelsToBuffer(bytes);
            return bytes.get(0) != 0;
        }

        @ForType(Bitmap.class)
        interface BitmapReflector {
            @Direct
            void copyPixelsFromBuffer(Buffer src);
        }
    }

    /**
     * The device's screen under a SurfaceView: what the app draws through the view's holder is
     * kept, and shows through the hole the view leaves in its window (see Run.save).
     */
    @Implements(SurfaceView.class)
    public static class DeviceSurface extends ShadowSurfaceView {
        @RealObject
        private SurfaceView view;
        private Bitmap shown;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private Bitmap buffer;

            @Override
            public Canvas lockCanvas() {
                if (view.getWidth() == 0 || view.getHeight() == 0) return null;
                buffer = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                return new Canvas(buffer);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                // The canvas passed is ignored and whatever was last locked is shown, whereas
                // Android posts the given canvas.
                shown = buffer;
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        protected void dispatchDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /** A running activity, with what started it. */
    static class Screen {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, application = Device.class, qualifiers = "w360dp-h640dp-xhdpi", shadows = {DeviceCamera.class, DeviceSurface.class, DeviceBitmap.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        private final List<Screen> stack = new ArrayList<>();
        private Application app;
        private int shots;
        private int services;

        @Test
        public void run() throws Exception {
            String state = System.getProperty("host.state");
            String taps = System.getProperty("host.taps");
            app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(0, back);
            // The host has no GL; a device's reports its largest texture side (ViewUtils asks GL, then EGL).
            ReflectionHelpers.setStaticField(ViewUtils.class, "cachedMaxTextureSize", 4096);
            File storage = app.getExternalFilesDir(null);
            // Counts are in 4096-byte blocks, capped at Integer.MAX_VALUE, so space past 8 TiB is
            // not reported.
            int free = (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 4096);
            ShadowStatFs.registerStats(storage, (int) Math.min(Integer.MAX_VALUE, storage.getTotalSpace() / 4096), free, free);
            if (!state.equals("fresh")) register(app);
            if (state.equals("intro-done")) SharedPrefs.getDefaultPrefs(app).edit().putBoolean("intro_completed", true).commit();

            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            String launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
            main.setClassName(app, launcher).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            open(main, -1);
            settle();
            for (String tap : taps.isEmpty() ? new String[0] : taps.split("\n")) {
                if (stack.isEmpty()) break;
                System.out.println("-- tap \"" + tap + "\"");
                if (!tap(tap)) System.out.println("   (nothing shows \"" + tap + "\")");
                settle();
            }
            System.out.println(stack.isEmpty() ? "== the app has closed" : "== done");
        }

        /** Joins the stand-in's company with its passphrase, as the registration screen does. */
        private static void register(Context context) throws Exception {
            String body = "{\"device_id\":\"" + DeviceUtils.getDeviceId(context) + "\",\"signup_key\":\"" + PASSPHRASE
                    + "\",\"device_name\":\"Host\",\"user_email\":\"host@acme.example\"}";
            JSONObject reply = new JSONObject(new HttpRequests().request(context, BaseComponentHolder.getComponent().getApiHost(),
                    "/register", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC, body, false).getBody());
            BaseComponentHolder.getComponent().getRegistrationStore().completeRegistration(context,
                    reply.getJSONObject("device").getString("token"), "host@acme.example", "Host", reply.getString("organization_name"), false, null);
            SharedPrefs.getDefaultPrefs(context).edit().putBoolean("registration_completed", true).commit();
            // The company's first bill of lading and container, which the app's sync fetches.
            String containerApi = AppComponentHolder.getComponent().getContainerApiUrl();
            JSONObject bols = new JSONObject(new HttpRequests().request(context, containerApi, "/bill_of_ladings", HttpRequests.HttpMethod.POST,
                    HttpRequests.NetworkMode.GENERIC, "{\"bill_of_ladings\":[{\"name\":\"BOL 1\"}]}", true).getBody());
            int bolId = bols.getJSONArray("created_bill_of_ladings").getJSONObject(0).getInt("id");
            new HttpRequests().request(context, containerApi, "/containers", HttpRequests.HttpMethod.POST, HttpRequests.NetworkMode.GENERIC,
                    "{\"containers\":[{\"name\":\"MSKU 1\",\"bol_id\":" + bolId + "}]}", true);
        }

        private void open(Intent intent, int requestCode) throws Exception {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // The screen below stops before the new one is created, whereas Android stops it only
            // after the new one resumes.
            if (!stack.isEmpty() && !stack.get(0).controller.get().isFinishing()) stack.get(0).controller.pause().stop();
            stack.add(0, new Screen(Robolectric.buildActivity(type, intent).setup(), intent, requestCode));
        }

        /** Lets the app work, then follows what it started and finished, and shows the screen. */
        private void settle() throws Exception {
            boolean changed = true;
            while (changed) {
                for (int i = 0; i < 40; i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    if (!stack.isEmpty()) runCamera(stack.get(0).controller.get().getWindow().getDecorView());
                    Thread.sleep(50);
                }
                changed = false;
                Intent service;
                while ((service = shadowOf(app).getNextStartedService()) != null) {
                    Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                    // Each start builds a new service and runs onCreate, whereas Android reuses a
                    // running one and calls only onStartCommand again; none is ever destroyed
                    // here.
                    Robolectric.buildService(type, service).create().startCommand(0, ++services);
                    changed = true;
                }
                ShadowActivity.IntentForResult started;
                while (!stack.isEmpty() && (started = shadowOf(stack.get(0).controller.get()).getNextStartedActivityForResult()) != null) {
                    if (started.intent.getComponent() == null) {
                        // An intent without a component is printed and never resolved, even where
                        // Android would resolve it to one of the app's activities.
                        System.out.println("-> outside the app: " + started.intent.getAction() + " " + started.intent.getDataString());
                    } else {
                        open(started.intent, started.requestCode);
                        changed = true;
                    }
                }
                for (int i = 0; i < stack.size(); i++) {
                    Screen screen = stack.get(i);
                    if (!screen.controller.get().isFinishing()) continue;
                    stack.remove(i);
                    // The finished screen pauses, stops and is destroyed before the one below gets
                    // its result and resumes; Android resumes the one below first.
                    screen.controller.pause().stop().destroy();
                    if (screen.requestCode >= 0 && i < stack.size()) {
                        ShadowActivity caller = shadowOf(stack.get(i).controller.get());
                        caller.receiveResult(screen.intent, shadowOf(screen.controller.get()).getResultCode(),
                                shadowOf(screen.controller.get()).getResultIntent());
                    }
                    if (i == 0 && !stack.isEmpty() && !stack.get(0).controller.get().isFinishing()) stack.get(0).controller.restart().resume();
                    changed = true;
                    break;
                }
            }
            if (!stack.isEmpty()) show();
        }

        /**
         * The camera finds its focus, as a device's does, once the app asks for it, and hands a
         * preview frame to the app's preview callback while the preview runs.
         */
        private void runCamera(View view) {
            if (view instanceof TouchFocusCamera) {
                Camera camera = ((TouchFocusCamera) view).getCamera();
                if (camera != null && shadowOf(camera).hasRequestedAutoFocus()) shadowOf(camera).invokeAutoFocusCallback(true, camera);
                if (camera != null && shadowOf(camera).isPreviewing()) {
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    shadowOf(camera).invokePreviewCallback(DeviceCamera.previewFrame(size.width, size.height));
                }
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) runCamera(((ViewGroup) view).getChildAt(i));
            }
        }

        private void show() throws Exception {
            Activity activity = stack.get(0).controller.get();
            System.out.println("== " + activity.getClass().getName());
            print(activity.getWindow().getDecorView(), "   ");
            save(activity.getWindow().getDecorView());
            Dialog dialog = shownDialog();
            if (dialog != null) {
                System.out.println("   dialog:");
                print(dialog.getWindow().getDecorView(), "     ");
                save(dialog.getWindow().getDecorView());
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            if (popup != null && shadowOf(popup).isShowing()) {
                System.out.println("   menu:");
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (popup.getMenu().getItem(i).isVisible()) System.out.println("     " + popup.getMenu().getItem(i).getTitle());
                }
            }
        }

        /** The dialog showing over the top screen, if any. */
        private Dialog shownDialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean onTop = dialog != null && (dialog.getOwnerActivity() == null || dialog.getOwnerActivity() == stack.get(0).controller.get());
            return onTop && dialog.isShowing() ? dialog : null;
        }

        private void print(View view, String indent) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                String box = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? "[x] " : "[ ] ") : "";
                System.out.println(indent + box + ((TextView) view).getText().toString().replace("\n", "\n" + indent));
            }
            if (view instanceof TextView && ((TextView) view).getError() != null) System.out.println(indent + "(!) " + ((TextView) view).getError());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
            }
        }

        /** Saves the screen as it is composed: the surfaces, then the window over them. */
        private void save(View root) throws Exception {
            if (root.getWidth() == 0 || root.getHeight() == 0) return;
            Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(window));
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas screen = new Canvas(bitmap);
            drawSurfaces(root, screen);
            screen.drawBitmap(window, 0, 0, null);
            File file = new File("target/screens", String.format("%02d.png", ++shots));
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   (" + file + ")");
        }

        /** Draws what each shown SurfaceView's surface holds where the view stands (black before the app draws). */
        private void drawSurfaces(View view, Canvas screen) {
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof SurfaceView) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                Bitmap shown = ((DeviceSurface) Shadow.extract(view)).shown;
                Paint black = new Paint();
                black.setColor(Color.BLACK);
                screen.drawRect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight(), black);
                if (shown != null) screen.drawBitmap(shown, at[0], at[1], null);
            } else if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) drawSurfaces(((ViewGroup) view).getChildAt(i), screen);
            }
        }

        /** Taps what shows the text: a menu item, then the dialog's views, then the screen's; "back" is the back key. */
        private boolean tap(String text) {
            Dialog dialog = shownDialog();
            boolean dialogShows = dialog != null;
            if (text.equals("back")) {
                if (dialogShows) dialog.onBackPressed();
                else stack.get(0).controller.get().onBackPressed();
                return true;
            }
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            if (popup != null && shadowOf(popup).isShowing()) {
                for (int i = 0; i < popup.getMenu().size(); i++) {
                    if (popup.getMenu().getItem(i).isVisible() && text.contentEquals(popup.getMenu().getItem(i).getTitle())) {
                        // The popup is dismissed before the listener runs, whereas Android runs
                        // the listener and then closes the menu.
                        popup.dismiss();
                        return shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
                    }
                }
            }
            int equals = text.indexOf('=');
            if (equals > 0) {
                View screen = dialogShows ? dialog.getWindow().getDecorView() : stack.get(0).controller.get().getWindow().getDecorView();
                return type(screen, text.substring(0, equals), text.substring(equals + 1), new boolean[1]);
            }
            if (dialogShows && tapIn(dialog.getWindow().getDecorView(), text)) return true;
            return tapIn(stack.get(0).controller.get().getWindow().getDecorView(), text);
        }

        /** Types the text after "=" into the field whose hint, or the label just before it, is the text before it. */
        private boolean type(View view, String label, String text, boolean[] labelSeen) {
            if (!view.isShown()) return false;
            if (view instanceof EditText && (labelSeen[0] || label.contentEquals(String.valueOf(((EditText) view).getHint())))) {
                ((EditText) view).setText(text);
                return true;
            }
            if (view instanceof TextView) labelSeen[0] = label.contentEquals(((TextView) view).getText());
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (type(((ViewGroup) view).getChildAt(i), label, text, labelSeen)) return true;
                }
            }
            return false;
        }

        private boolean tapIn(View view, String text) {
            if (view.getVisibility() != View.VISIBLE) return false;
            boolean shows = (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
                    || text.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription());
            if (shows) {
                CharSequence shown = view instanceof TextView ? ((TextView) view).getText() : null;
                ClickableSpan[] links = shown instanceof Spanned ? ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class) : new ClickableSpan[0];
                if (links.length > 0) {
                    links[0].onClick(view);
                    return true;
                }
                for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                    if (v.getParent() instanceof AdapterView) {
                        AdapterView<?> list = (AdapterView<?>) v.getParent();
                        int position = list.getPositionForView(v);
                        return list.performItemClick(v, position, list.getItemIdAtPosition(position));
                    }
                    if (v.hasOnClickListeners() || v instanceof CheckBox) return v.performClick();
                }
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    if (tapIn(((ViewGroup) view).getChildAt(i), text)) return true;
                }
            }
            return false;
        }
    }
}
