package com.cyvevik;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.cyvevik.croper.CropImageActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Steps the tests of the More menu's jobs share: the tabs after login, a More item, and a picture
 * picked and cropped through TakeImageClass.
 */
abstract class MoreMenuTestBase extends AppTestBase {

    /** Opens More and taps one of its items. */
    protected <T extends Activity> T openFromMore(TabActivity tabs, int item, Class<T> screen) {
        tabs.findViewById(R.id.tv_tab_more).performClick();
        ShadowLooper.idleMainLooper();
        tabs.findViewById(item).performClick();
        return follow(tabs, screen);
    }

    /** Taps the picture, picks an image in the gallery and lets CropImageActivity crop it. */
    protected void pickPicture(Activity activity, View picture) throws Exception {
        File image = File.createTempFile("pick", ".png");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "com.example.gallery";
        gallery.activityInfo.name = "com.example.gallery.Pick";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), gallery);

        picture.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_picker_gallery).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropImageActivity.class.getName(), crop.getComponent().getClassName());
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), null);
    }
}
