/*
 * Exercises the shop card, password change and feedback screens of the boss's back office against
 * the fake server. A stub gallery provider answers any media query with one PNG written by the
 * test, so picking a logo needs no real media store. allFilesAccess must run before the card
 * screen reads or writes pictures. Each test acts through the screen's views and menu, waits for
 * the asynchronous save, then checks the server account, local preferences and, for the logo, the
 * uploaded file.
 */
package com.dalradex.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalradex.fork.GlobalVar;
import com.dalradex.fork.R;
import com.dalradex.utils.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

public class ShopTest extends BackOfficeTest {

    /** The gallery: every picture it is asked for is the one file. */
    public static class Gallery extends ContentProvider {
        /**
         * The path handed back as the DATA column of every query; the test sets it before
         * registering the provider.
         */
        static String picture;

        @Override
        public boolean onCreate() {
            // Returning true tells Android the provider started; it has no state to set up.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns one row with one column; the uri, projection and selection are ignored, so
            // any image uri the picker returns resolves to this file path.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[] {picture});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG, which matches the file the test writes.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The gallery is read-only here: insert returns no uri, and delete and update change
            // no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The all-files access that the app asks for before it reads or writes pictures. */
    static void allFilesAccess() {
        // Registers an external directory with Robolectric so external-storage paths exist, then
        // grants MANAGE_EXTERNAL_STORAGE to the application.
        ShadowEnvironment.addExternalDir("external");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
    }

    private static ImageView logo(NameCardActivity card) {
        return card.findViewById(R.id.iv_innlogo);
    }

    @Test
    public void theShopCardIsSavedWithTheLogoPickedFromTheGalleryWhichIsServedBack() throws Exception {
        // A real 64×48 PNG, so the width checked at the end can only come from this picture.
        File picture = File.createTempFile("photo", ".png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Gallery.picture = picture.getPath();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        allFilesAccess();

        NameCardActivity card = tile(bossManager(), "店铺名片", NameCardActivity.class);
        assertEquals("示例餐厅", ((EditText) card.findViewById(R.id.et_innname)).getText().toString());
        logo(card).performClick();
        Intent pick = nextStarted(card);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Gallery never parses the result's uri, so any media uri yields the same file.
        shadowOf(card).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/1")));
        ((EditText) card.findViewById(R.id.et_innname)).setText("新店名");
        ((EditText) card.findViewById(R.id.et_innaddress)).setText("新街2号");
        shadowOf(card).clickMenuItem(R.id.savecard_item);
        waitUntil(card::isFinishing);
        assertEquals("保存完成", ShadowToast.getTextOfLatestToast());

        JSONObject inns = server.accounts.get(BOSS).getJSONObject("inns");
        assertEquals("新店名", inns.getString("name"));
        assertEquals("新街2号", inns.getString("address"));
        assertEquals("新店名", new PreferenceUtils(card).readInnName());
        // The upload must match byte for byte the compressed copy the app wrote to external
        // storage. The server stores it under the boss's photo folder as logo.png.
        byte[] uploaded = Files.readAllBytes(new File(GlobalVar.getExternalStorageUri(), "swy_compress_imag.jpg").toPath());
        assertArrayEquals(uploaded, server.files.get("/photos/p" + BOSS + "/logo.png"));

        // A new card screen fetches the logo again, and the test polls until a 64-pixel-wide
        // bitmap is shown, so the picture went to the server and came back.
        NameCardActivity again = Robolectric.buildActivity(NameCardActivity.class).setup().get();
        waitUntil(() -> ((BitmapDrawable) logo(again).getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void thePasswordIsChangedAfterTheOldOneIsChecked() throws Exception {
        ChangePassActivity change = tile(bossManager(), "密码", ChangePassActivity.class);
        ((EditText) change.findViewById(R.id.edit_oldpassword)).setText("000000");
        ((EditText) change.findViewById(R.id.edit_password1)).setText("abcdef");
        ((EditText) change.findViewById(R.id.edit_password2)).setText("abcdef");
        change.findViewById(R.id.bt_registernewuser).performClick();
        // "000000" is not the boss's password, so the server refuses the change and the stored
        // password must still be BOSS_PASSWORD.
        waitUntil(() -> dialogTexts().contains("密码更改失败? - 用户旧密码不正确"));
        assertEquals(BOSS_PASSWORD, server.accounts.get(BOSS).getString("password"));

        ((EditText) change.findViewById(R.id.edit_oldpassword)).setText(BOSS_PASSWORD);
        change.findViewById(R.id.bt_registernewuser).performClick();
        // The same new password is sent again, now with the right old one, after which the account
        // holds "abcdef".
        waitUntil(() -> dialogTexts().contains("密码更改成功"));
        assertEquals("abcdef", server.accounts.get(BOSS).getString("password"));
    }

    @Test
    public void feedbackIsSentToTheServer() throws Exception {
        MessageActivity message = tile(bossManager(), "意见反馈", MessageActivity.class);
        shadowOf(message).clickMenuItem(R.id.sendmessage_item);
        // An empty message is refused before any request: the toast shows and the account has no
        // messages key at all.
        assertEquals("消息不能为空?", ShadowToast.getTextOfLatestToast());
        assertFalse(server.accounts.get(BOSS).has("messages"));

        ((EditText) message.findViewById(R.id.et_message)).setText("希望增加 外卖&打包 功能 100%");
        shadowOf(message).clickMenuItem(R.id.sendmessage_item);
        waitUntil(message::isFinishing);
        assertEquals("消息发送成功!", ShadowToast.getTextOfLatestToast());
        // The test expects the '&' to be dropped from the stored text while the spaces and '%'
        // arrive unchanged.
        assertEquals("希望增加 外卖打包 功能 100%",
                server.accounts.get(BOSS).getJSONArray("messages").getJSONObject(0).getString("message"));
    }
}
